/*
 * Wraps a single value as a Tuple, so the typed accessors, equality and hashing inherited from
 * Tuple treat it as a one-column row.
 */
package bd.collections.tbl;

/**
 * A tuple of one value.
 */
public class SingletonTuple extends Tuple {

    private final Object value;

    public SingletonTuple(Object value) {
        this.value = value;
    }

    @Override
    public int length() {
        return 1;
    }

    @Override
    public Object apply(int index) {
        // Only index 0 is valid, and negative indexes fail here too.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index " + index + " of a singleton tuple");
        }
        return value;
    }
}
