package bd.collections.tbl;

import java.util.Objects;

/**
 * One row of a table: a fixed number of values read by column index, with typed accessors.
 * Numbers convert between widths, so an Integer cell can be read with {@link #d(int)}.
 */
public abstract class Tuple {

    /** Number of values. */
    public abstract int length();

    /** The value at the index. */
    public abstract Object apply(int index);

    public String s(int index) {
        Object v = apply(index);
        // A null value stays null instead of becoming "null".
        return v == null ? null : v.toString();
    }

    public int i(int index) {
        Object v = apply(index);
        // A Double cell is cut toward zero (2.7 gives 2); text is parsed; a null value throws
        // NullPointerException.
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public double d(int index) {
        Object v = apply(index);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
    }

    public boolean b(int index) {
        Object v = apply(index);
        // Text other than "true" in any case reads false, so "1" in a text cell gives false here,
        // unlike BooleanFormat.
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple t = (Tuple) o;
        if (t.length() != length()) {
            return false;
        }
        for (int k = 0; k < length(); k++) {
            // Values compare with their own equals, so Integer 1 and Double 1.0 differ although
            // d() reads both as 1.0.
            if (!Objects.equals(apply(k), t.apply(k))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int k = 0; k < length(); k++) {
            // Built from the values only, like equals, so tuples of different subclasses with
            // equal values hash alike.
            h = 31 * h + Objects.hashCode(apply(k));
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int k = 0; k < length(); k++) {
            if (k > 0) {
                sb.append(", ");
            }
            sb.append(apply(k));
        }
        return sb.append(')').toString();
    }
}
