package bd.collections.primitive;

/**
 * A true/false column; "true" (any case) and "1" read as true, anything else as false.
 */
public class BooleanFormat implements TypeFormat {

    @Override
    public Object read(String text) {
        String t = text.trim();
        // "yes", "0" and an empty cell all read as false.
        return "1".equals(t) || Boolean.parseBoolean(t);
    }

    @Override
    public String write(Object value) {
        // The value must be a Boolean; any other type throws ClassCastException.
        return Boolean.toString((Boolean) value);
    }
}
