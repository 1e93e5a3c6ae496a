package legacy.bd.util;

/**
 * The user's input is not acceptable; the message tells the user why.
 */
public class UserInputException extends RuntimeException {

    public UserInputException(String message) {
        super(message);
    }
}
