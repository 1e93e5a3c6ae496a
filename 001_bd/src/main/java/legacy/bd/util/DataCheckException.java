package legacy.bd.util;

/**
 * Input data failed a consistency check; the message says what is wrong for the user.
 */
public class DataCheckException extends RuntimeException {

    public DataCheckException(String message) {
        super(message);
    }
}
