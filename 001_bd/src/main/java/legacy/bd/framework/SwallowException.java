package legacy.bd.framework;

/**
 * Ends an operation quietly: the uncaught exception handler prints the message to the log and
 * shows no dialog. Used when the user has already been told, or for automatic background work.
 */
public class SwallowException extends RuntimeException {

    /**
     * Unchecked, so it can end work inside callbacks that declare no exceptions.
     */
    public SwallowException() {
        super();
    }

    public SwallowException(String message) {
        super(message);
    }
}
