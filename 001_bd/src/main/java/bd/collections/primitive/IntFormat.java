package bd.collections.primitive;

/**
 * An integer column. Cells are read as Integer; a cell written with a fraction or exponent
 * ("1200.0", "1.2E3") is read as its integer value.
 */
public class IntFormat implements TypeFormat {

    @Override
    public Object read(String text) {
        String t = text.trim();
        try {
            return Integer.valueOf(t);
        } catch (NumberFormatException nfe) {
            // The fraction is cut toward zero: "2.7" gives 2, "-2.7" gives -2. Text that is no
            // number at all throws NumberFormatException.
            return (int) Double.parseDouble(t);
        }
    }

    @Override
    public String write(Object value) {
        return Integer.toString(((Number) value).intValue());
    }
}
