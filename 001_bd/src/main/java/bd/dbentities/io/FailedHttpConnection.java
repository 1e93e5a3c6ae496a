package bd.dbentities.io;

/**
 * The server could not be reached at the given host and port.
 */
public class FailedHttpConnection extends RuntimeException {
    public FailedHttpConnection() {
        super("Unable to connect to the server");
    }

    public FailedHttpConnection(Throwable cause) {
        // A cause without a message gives the text "null" after the colon.
        super("Unable to connect to the server: " + cause.getMessage(), cause);
    }
}
