package bd.domainentities.core;

/**
 * A versioned write found the stored entry at another version than the one it was based on:
 * somebody else changed it in between.
 */
public class StaleVersionException extends RuntimeException {
    private final String path;
    private final long expectedVersion;
    private final long storedVersion;

    public StaleVersionException(String path, long expectedVersion, long storedVersion) {
        super("Stale version of " + path + ": expected " + expectedVersion + ", stored " + storedVersion);
        this.path = path;
        this.expectedVersion = expectedVersion;
        this.storedVersion = storedVersion;
    }

    public String path() {
        return path;
    }

    public long expectedVersion() {
        return expectedVersion;
    }

    public long storedVersion() {
        return storedVersion;
    }
}
