package bd.collections.primitive;

/**
 * How the values of one table column are written as text and read back.
 */
public interface TypeFormat {

    /** The value of the text of one cell. */
    Object read(String text);

    /** The text of one cell holding the value. */
    String write(Object value);
}
