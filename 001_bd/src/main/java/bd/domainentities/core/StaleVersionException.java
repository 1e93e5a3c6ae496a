package bd.domainentities.core;

/**
 * A versioned write found the stored entry at another version than the one it was based on:
 * somebody else changed it in between.
 */
public class StaleVersionException extends RuntimeException {
    /**
     * Only the expected version is kept as a field; the stored version appears only in the
     * message.
     */
    private final long expectedVersion;

    public StaleVersionException(String path, long expectedVersion, long storedVersion) {
        super("Stale version of " + path + ": expected " + expectedVersion + ", stored " + storedVersion);
        this.expectedVersion = expectedVersion;
    }

    public long expectedVersion() {
        return expectedVersion;
    }
}
