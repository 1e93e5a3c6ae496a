package bd.domainentities.core;

/**
 * A write was refused because another user (or "processing", while a sample is being processed)
 * holds the write lock, from the given host.
 */
public class WriteDeniedException extends RuntimeException {
    private final String user;
    private final String hostName;

    public WriteDeniedException(String user, String hostName) {
        // user may be "processing" rather than a person; callers read user() and hostName() to
        // show the holder.
        super("Write denied: locked by " + user + " on " + hostName);
        this.user = user;
        this.hostName = hostName;
    }

    public String user() {
        return user;
    }

    public String hostName() {
        return hostName;
    }
}
