package bd.common.io;

/**
 * A failure whose message is meant for the user as it stands; handlers show the message
 * without a stack trace or bug report.
 */
public class UserMessageException extends RuntimeException {

    public UserMessageException(String message) {
        // Shown to the user as it stands, so the message should be written for the user.
        super(message);
    }
}
