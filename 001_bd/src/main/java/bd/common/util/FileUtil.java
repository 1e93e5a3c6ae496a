package bd.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * File name and temporary file helpers.
 */
public final class FileUtil {

    /** The system temporary directory (java.io.tmpdir). */
    public static final String SYS_TEMP_DIR = System.getProperty("java.io.tmpdir");

    /** Characters no file name may hold on any of the supported platforms. */
    private static final String ILLEGAL_NAME_CHARS = "<>:\"/\\|?*";

    private FileUtil() {
    }

    /** True when the name ends with one of the extensions, ignoring case. */
    public static boolean filenameEndsWith(String filename, String[] extensions) {
        String lower = filename.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (lower.endsWith(ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name without the first of the extensions it ends with (ignoring case), or the name
     * itself when it ends with none.
     */
    public static String removeFilenameExtension(String filename, String[] extensions) {
        String lower = filename.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (lower.endsWith(ext.toLowerCase(Locale.ROOT))) {
                // Cuts by the extension's length and keeps the name's own case: "Report.TXT" with
                // ".txt" gives "Report".
                return filename.substring(0, filename.length() - ext.length());
            }
        }
        return filename;
    }

    /**
     * A new empty file in the temporary directory. File.createTempFile needs a prefix of at least
     * three characters, so a shorter one is padded with underscores; the file is deleted when the
     * program ends if it still exists.
     */
    public static File createPaddedTempFile(String prefix, String suffix) throws IOException {
        StringBuilder padded = new StringBuilder(prefix == null ? "" : prefix);
        // For example, "a" becomes "a__", and null becomes "___".
        while (padded.length() < 3) {
            padded.append('_');
        }
        File f = File.createTempFile(padded.toString(), suffix);
        f.deleteOnExit();
        return f;
    }

    /**
     * True when name + "." + extension is usable as a file name: not blank, no path separators
     * or characters forbidden on Windows, no control characters, not ending in a dot or space,
     * and accepted by the file system's path syntax.
     */
    public static boolean isValidFilePath(String name, String extension) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Characters below 32 are the control characters, which are not allowed in names.
            if (c < 32 || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        // Windows drops a trailing dot or space, so the file would end up with a different name
        // than the one asked for.
        if (name.endsWith(".") || name.endsWith(" ")) {
            return false;
        }
        try {
            // Applies the platform's own path syntax, which may reject more than the checks above.
            // The extension is checked only here.
            Paths.get(name + "." + extension);
            return true;
        } catch (InvalidPathException ipe) {
            return false;
        }
    }

    /**
     * A temporary file that is deleted on {@link #close()}, for use in try-with-resources or
     * across the steps of one operation.
     */
    public static class AutoDeleteTempFile implements AutoCloseable {

        public final File file;

        public AutoDeleteTempFile(String prefix, String suffix) throws IOException {
            this.file = createPaddedTempFile(prefix, suffix);
        }

        /** Deletes the file; closing twice does no harm. */
        @Override
        public void close() {
            // Only a file that still exists and cannot be removed is reported. The message is
            // printed rather than thrown, so close never fails.
            if (file.exists() && !file.delete()) {
                System.err.println("Could not delete temporary file " + file);
            }
        }
    }
}
