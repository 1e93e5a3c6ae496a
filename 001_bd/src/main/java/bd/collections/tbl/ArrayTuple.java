package bd.collections.tbl;

/**
 * A tuple holding its values in an array.
 */
public class ArrayTuple extends Tuple {

    private final Object[] values;

    public ArrayTuple(Object... values) {
        // The array is kept as passed, so a caller changing it afterwards changes this tuple.
        this.values = values;
    }

    @Override
    public int length() {
        return values.length;
    }

    @Override
    public Object apply(int index) {
        return values[index];
    }
}
