package bd.dbentities.io;

/**
 * Thrown when a create-if-absent write finds the path already present in the store.
 */
public class PathExistsException extends RuntimeException {
    public PathExistsException(String path) {
        // The message carries the path as given by the caller.
        super("Path already exists: " + path);
    }
}
