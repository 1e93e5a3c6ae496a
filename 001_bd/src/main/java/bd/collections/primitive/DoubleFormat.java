package bd.collections.primitive;

/**
 * A floating-point column; cells are read as Double ("NaN" and "Infinity" included).
 */
public class DoubleFormat implements TypeFormat {

    @Override
    public Object read(String text) {
        // An empty or blank cell throws NumberFormatException.
        return Double.valueOf(text.trim());
    }

    @Override
    public String write(Object value) {
        return Double.toString(((Number) value).doubleValue());
    }
}
