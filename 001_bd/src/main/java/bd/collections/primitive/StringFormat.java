package bd.collections.primitive;

/**
 * A text column: cells are taken as they are.
 */
public class StringFormat implements TypeFormat {

    @Override
    public Object read(String text) {
        // Not trimmed, unlike the numeric and boolean formats.
        return text;
    }

    @Override
    public String write(Object value) {
        // Null is written as an empty cell, which reads back as "", not null.
        return value == null ? "" : value.toString();
    }
}
