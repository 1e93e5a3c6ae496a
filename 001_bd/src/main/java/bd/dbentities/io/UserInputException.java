package bd.dbentities.io;

import bd.common.io.UserMessageException;

/**
 * An error caused by what the user entered or asked for (bad login, invalid user data, a refused
 * request); its message is meant to be shown to the user as is, so the uncaught exception handler
 * shows it like any UserMessageException.
 */
public class UserInputException extends UserMessageException {
    /**
     * The message must be wording that can be shown to the user unchanged.
     */
    public UserInputException(String message) {
        super(message);
    }
}
