package legacy.bd.framework.autoupdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import legacy.bd.framework.StartupUIClient;

/**
 * Applies a software update shipped as a zip of the installation's changed files: first backs up
 * the installed files the zip will replace, then unpacks the zip over the installation. Both
 * steps report their progress to the {@link StartupUIClient} and stop when it is cancelled.
 */
public class ZipUpdate {

    private final StartupUIClient uiClient;

    public ZipUpdate(StartupUIClient uiClient) {
        this.uiClient = uiClient;
    }

    /**
     * Copies each file of runDirectory that the zip will replace into backupDirectory, keeping
     * its relative path. Entries under the top-level directory skipDirectory (the bundled Java
     * runtime) are not backed up.
     *
     * @return true when cancelled by the user
     */
    public static boolean backUp(String zipPath, String runDirectory, String backupDirectory,
                                 String skipDirectory, StartupUIClient uiClient) throws IOException {
        File runDir = new File(runDirectory);
        File backupDir = new File(backupDirectory);
        try (ZipFile zip = new ZipFile(zipPath)) {
            int total = zip.size();
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Counted before the cancel check and the skip, so skipped entries still count
                // toward progress: the 50th of 200 entries reports 0.25.
                count++;
                if (uiClient.isCancelled()) {
                    return true;
                }
                // Directory entries are never backed up; only files the zip replaces need copies.
                if (entry.isDirectory() || inDirectories(entry.getName(), Collections.singletonList(skipDirectory))) {
                    continue;
                }
                File installed = resolve(runDir, entry.getName());
                // Only files already installed are copied; a file the zip adds has nothing to back
                // up.
                if (installed.isFile()) {
                    File target = resolve(backupDir, entry.getName());
                    // Creates the entry's relative directories under the backup directory.
                    // COPY_ATTRIBUTES keeps the modification time.
                    target.getParentFile().mkdirs();
                    Files.copy(installed.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
                uiClient.setProgress((double) count / total);
            }
        }
        return false;
    }

    /**
     * Unpacks the zip into the destination directory, replacing existing files. Entries under
     * a top-level directory named in ignoreDirectories are left out.
     *
     * @return true when cancelled by the user
     */
    public boolean unzip(String zipPath, String destination, List<String> ignoreDirectories) throws IOException {
        File destDir = new File(destination);
        try (ZipFile zip = new ZipFile(zipPath)) {
            int total = zip.size();
            int count = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                count++;
                if (uiClient.isCancelled()) {
                    return true;
                }
                // Unlike backUp, directory entries are created here unless they lie under an
                // ignored directory.
                if (inDirectories(entry.getName(), ignoreDirectories)) {
                    continue;
                }
                File target = resolve(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry);
                         OutputStream out = Files.newOutputStream(target.toPath())) {
                        // Files.newOutputStream with no options creates or truncates, so existing
                        // files are replaced.
                        in.transferTo(out);
                    }
                    // ZipEntry.getTime() is -1 when the entry has no time; the file then keeps the
                    // time it was written.
                    if (entry.getTime() != -1) {
                        target.setLastModified(entry.getTime());
                    }
                }
                uiClient.setProgress((double) count / total);
            }
        }
        return false;
    }

    private static boolean inDirectories(String entryName, List<String> directories) {
        // Normalises backslashes and leading "./". With directories ["jre"], both "./jre/bin/java"
        // and "jre" match, but "jre2/x" does not.
        String name = entryName.replace('\\', '/');
        while (name.startsWith("./")) {
            name = name.substring(2);
        }
        for (String dir : directories) {
            if (name.equals(dir) || name.startsWith(dir + "/")) {
                return true;
            }
        }
        return false;
    }

    /** The entry's file under the directory; an entry leading outside it is refused. */
    private static File resolve(File dir, String entryName) throws IOException {
        File base = dir.getCanonicalFile();
        File file = new File(base, entryName).getCanonicalFile();
        // Canonical paths resolve "..", and Path.startsWith compares whole name elements, so
        // "/opt/app2" is outside "/opt/app". An entry such as "../x" ends the method with an
        // IOException.
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("Update entry outside the installation: " + entryName);
        }
        return file;
    }
}
