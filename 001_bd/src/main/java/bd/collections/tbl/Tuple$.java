package bd.collections.tbl;

import scala.collection.Seq;

/**
 * Companion of {@link Tuple}: builds tuples from sequences of values.
 */
public final class Tuple$ {

    public static final Tuple$ MODULE$ = new Tuple$();

    private Tuple$() {
    }

    /** A tuple of the sequence's values, in order. */
    public Tuple apply(Seq<Object> values) {
        // Values are copied, so the tuple does not follow later changes of the sequence.
        Object[] array = new Object[values.length()];
        for (int k = 0; k < array.length; k++) {
            array[k] = values.apply(k);
        }
        return new ArrayTuple(array);
    }
}
