package bd.nexus;

import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Tuple;

/**
 * Helpers for the regions of stored events.
 */
public final class EventRegionHelper {

    private EventRegionHelper() {
    }

    /**
     * The start and end of an event as the whole positions event tables store (nearest integer).
     */
    public static Tuple convertDoubleToInt(double start, double end) {
        // Rounds half up: 10.5 becomes 11, and -0.5 becomes 0.
        return new ArrayTuple((int) Math.round(start), (int) Math.round(end));
    }
}
