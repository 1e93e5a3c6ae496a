package legacy.bd.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the files an operation creates consistent with its outcome. An operation opens a context
 * on its thread with {@link #begin()}, registers each file it creates with {@link #created}, and
 * ends with {@link #commit()}. If it fails instead, {@link #rollback()} (called by the uncaught
 * exception handler through {@link #current()}) deletes the files it had created, newest first.
 */
public class FileConsistency {

    /**
     * One context per thread; the handler reaches only the failing thread's own context.
     */
    private static final ThreadLocal<FileConsistency> CURRENT = new ThreadLocal<>();

    private final List<File> createdFiles = new ArrayList<>();

    private FileConsistency() {
    }

    /** The open context of the calling thread, or null when none is open. */
    public static FileConsistency current() {
        return CURRENT.get();
    }

    /** Opens a new context on the calling thread, replacing any open one. */
    public static FileConsistency begin() {
        FileConsistency fc = new FileConsistency();
        // A replaced context is neither committed nor rolled back, and its files stay.
        CURRENT.set(fc);
        return fc;
    }

    /** Registers a file the operation has created. */
    public synchronized void created(File file) {
        createdFiles.add(file);
    }

    /** The operation succeeded: its files stay and the context is closed. */
    public synchronized void commit() {
        createdFiles.clear();
        close();
    }

    /** The operation failed: the files it created are deleted and the context is closed. */
    public synchronized void rollback() {
        // Newest first, so files are removed before the earlier-created directories that hold
        // them; a non-empty directory cannot be deleted.
        for (int i = createdFiles.size() - 1; i >= 0; i--) {
            File f = createdFiles.get(i);
            // A file that is already gone is not reported.
            if (f.exists() && !f.delete()) {
                System.err.println("Could not remove " + f + " on rollback");
            }
        }
        createdFiles.clear();
        close();
    }

    private void close() {
        // Clears only the calling thread's slot, and only while it still holds this context, so a
        // replaced context never closes its successor.
        if (CURRENT.get() == this) {
            CURRENT.remove();
        }
    }
}
