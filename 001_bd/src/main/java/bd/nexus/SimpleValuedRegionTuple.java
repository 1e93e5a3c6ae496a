package bd.nexus;

import bd.collections.tbl.Tuple;

import legacy.bd.cgh.ValuedRegion;

/**
 * A valued region as a row of an event table: start and end as whole positions, then the value
 * as it is (an absent value as "").
 */
public class SimpleValuedRegionTuple extends Tuple {
    private final int start;
    private final int end;
    private final Object value;

    private SimpleValuedRegionTuple(int start, int end, Object value) {
        this.start = start;
        this.end = end;
        this.value = value;
    }

    public static SimpleValuedRegionTuple create(ValuedRegion<?> region) {
        Object v = region.getValue();
        // Positions are rounded, so 10.4 becomes 10 and 10.5 becomes 11. A null value becomes "",
        // so the row never holds null.
        return new SimpleValuedRegionTuple((int) Math.round(region.start()), (int) Math.round(region.end()), v == null ? "" : v);
    }

    @Override
    public int length() {
        return 3;
    }

    @Override
    public Object apply(int index) {
        switch (index) {
            case 0:
                return start;
            case 1:
                return end;
            case 2:
                return value;
            default:
                // Only indexes 0 to 2 exist, matching length().
                throw new IndexOutOfBoundsException("Index " + index + " of a region row (start, end, value)");
        }
    }
}
