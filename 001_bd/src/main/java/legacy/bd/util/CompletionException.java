package legacy.bd.util;

/**
 * Ends an operation with a message for the user. The uncaught exception handler shows the
 * user message in a dialog; an empty user message is reported as a software bug instead.
 */
public class CompletionException extends RuntimeException {

    private final String userMessage;

    public CompletionException(String message) {
        super(message);
        this.userMessage = message == null ? "" : message;
    }

    /** The cause's message becomes the user message. */
    public CompletionException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.userMessage = cause == null || cause.getMessage() == null ? "" : cause.getMessage();
    }

    public CompletionException(Throwable cause, String message) {
        super(message, cause);
        this.userMessage = message == null ? "" : message;
    }

    /** The message to show the user, "" when there is none. */
    public String getUserMessage() {
        return userMessage;
    }
}
