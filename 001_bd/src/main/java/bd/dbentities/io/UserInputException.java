package bd.dbentities.io;

/**
 * An error caused by what the user entered or asked for (bad login, invalid user data, a refused
 * request); its message is meant to be shown to the user as is.
 */
public class UserInputException extends RuntimeException {
    public UserInputException(String message) {
        super(message);
    }

    public UserInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
