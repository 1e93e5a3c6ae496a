package bd.collections.tbl;

/**
 * The values of one tuple followed by those of another, without copying them.
 */
public class CompoundTuple extends Tuple {

    private final Tuple first;
    private final Tuple second;

    public CompoundTuple(Tuple first, Tuple second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public int length() {
        return first.length() + second.length();
    }

    @Override
    public Object apply(int index) {
        int n = first.length();
        // Index n is index 0 of second: with first of length 2, index 3 reads second.apply(1).
        return index < n ? first.apply(index) : second.apply(index - n);
    }
}
