package bd.common.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class path helpers for the installed application, whose dependency jars sit in a "lib"
 * directory next to the jar holding the main class.
 */
public final class ClassJarUtil {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private ClassJarUtil() {
    }

    /**
     * The jar or directory the class was loaded from, or null when it cannot be told.
     */
    public static File getClassLocation(Class<?> cls) {
        // Classes from the bootstrap loader have no code source, and a code source may have no
        // location.
        CodeSource cs = cls.getProtectionDomain().getCodeSource();
        if (cs == null || cs.getLocation() == null) {
            return null;
        }
        try {
            // toURI decodes escapes such as %20 in the path. A location that is not a file: URI
            // makes the File constructor throw IllegalArgumentException, which gives null.
            return new File(cs.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The java.class.path value with the class's own jar and every jar of the "lib" directory
     * (beside that jar, else in the working directory) appended, keeping the existing entries
     * first and adding none twice. Returns null when there is nothing to add.
     */
    public static String getAppendedClassPath(Class<?> cls) {
        String current = System.getProperty("java.class.path", "");
        Set<String> entries = new LinkedHashSet<>();
        for (String e : current.split(File.pathSeparator)) {
            if (!e.isEmpty()) {
                // Absolute paths let a relative entry match the same jar added below, so it is not
                // added twice.
                entries.add(new File(e).getAbsolutePath());
            }
        }
        // Counted before anything is added, so an unchanged size means every candidate was already
        // present.
        int before = entries.size();

        File location = getClassLocation(cls);
        File libDir = null;
        if (location != null) {
            entries.add(location.getAbsolutePath());
            File sibling = new File(location.getAbsoluteFile().getParentFile(), "lib");
            if (sibling.isDirectory()) {
                libDir = sibling;
            }
        }
        if (libDir == null) {
            // Relative, so it resolves against the working directory. listFiles gives null when
            // the directory is missing.
            libDir = new File("lib");
        }
        File[] jars = libDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars != null) {
            // Sorted so the class path order is the same on every run.
            Arrays.sort(jars);
            for (File jar : jars) {
                entries.add(jar.getAbsolutePath());
            }
        }
        if (entries.size() == before) {
            return null;
        }
        return String.join(File.pathSeparator, entries);
    }
}
