package legacy.bd.cgh.io;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.util.Fun;

/**
 * Columnizers turning valued regions into the fields of a row of a tab-separated region file.
 */
public class ValuedRegionIO {

    /** chromosome name, start, end, int value: {"chr1", "1000", "2000", "-1"}. */
    public static final Fun<ValuedRegion<Integer>, String[]> intColumnizer = r -> new String[]{
            r.getRegion().chromName(),
            Long.toString(Math.round(r.start())),
            Long.toString(Math.round(r.end())),
            Integer.toString(r.getValue())
    };

    private ValuedRegionIO() {
    }
}
