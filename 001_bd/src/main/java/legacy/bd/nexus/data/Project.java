package legacy.bd.nexus.data;

import java.io.File;

/** A project directory of the older desktop program: organism.txt and a Samples folder of sample directories. */
public final class Project {

    private Project() {
    }

    public static boolean isProject(File dir) {
        // Null is not a project. A project needs both organism.txt as a file and Samples as a
        // directory.
        return dir != null && dir.isDirectory()
                && new File(dir, "organism.txt").isFile()
                && new File(dir, "Samples").isDirectory();
    }
}
