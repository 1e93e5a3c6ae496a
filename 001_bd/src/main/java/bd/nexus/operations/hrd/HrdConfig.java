package bd.nexus.operations.hrd;

import java.util.Map;

/**
 * The HRD (genomic scar) settings, in bases: LST counts breakpoints between segments of at least
 * the minimum segment size; LOH and TAI count regions of at least their minimum event size. Gaps up
 * to the maximum gap size are bridged when regions are joined. Settings missing from the
 * parameters (Constants/hrd_parameters.properties) keep their defaults.
 */
public class HrdConfig {
    /**
     * Keys in the stored parameter map; they must match the names the parameters are saved under.
     */
    public static final String LST_MIN_SEGMENT_SIZE = "lstMinSegmentSize";
    public static final String LST_MAX_GAP_SIZE = "lstMaxGapSize";
    public static final String LOH_MIN_EVENT_SIZE = "lohMinEventSize";
    public static final String LOH_MAX_GAP_SIZE = "lohMaxGapSize";
    public static final String TAI_MIN_EVENT_SIZE = "taiMinEventSize";
    public static final String TAI_MAX_GAP_SIZE = "taiMaxGapSize";

    private final int lstMinSegmentSize;
    private final int lstMaxGapSize;
    private final int lohMinEventSize;
    private final int lohMaxGapSize;
    private final int taiMinEventSize;
    private final int taiMaxGapSize;

    public HrdConfig(int lstMinSegmentSize, int lstMaxGapSize, int lohMinEventSize, int lohMaxGapSize,
                     int taiMinEventSize, int taiMaxGapSize) {
        this.lstMinSegmentSize = lstMinSegmentSize;
        this.lstMaxGapSize = lstMaxGapSize;
        this.lohMinEventSize = lohMinEventSize;
        this.lohMaxGapSize = lohMaxGapSize;
        this.taiMinEventSize = taiMinEventSize;
        this.taiMaxGapSize = taiMaxGapSize;
    }

    /**
     * Defaults in bases: LST segments 10 Mb, LOH events 15 Mb, TAI events 11 Mb, and every gap 3
     * Mb.
     */
    public static HrdConfig getHrdParameters(Map<String, String> params) {
        return new HrdConfig(
                size(params, LST_MIN_SEGMENT_SIZE, 10_000_000),
                size(params, LST_MAX_GAP_SIZE, 3_000_000),
                size(params, LOH_MIN_EVENT_SIZE, 15_000_000),
                size(params, LOH_MAX_GAP_SIZE, 3_000_000),
                size(params, TAI_MIN_EVENT_SIZE, 11_000_000),
                size(params, TAI_MAX_GAP_SIZE, 3_000_000));
    }

    private static int size(Map<String, String> params, String key, int defaultValue) {
        String v = params.get(key);
        // Parsed as a double and rounded, so "2.5e6" gives 2500000 and "3000000.0" gives 3000000.
        // A missing or blank value keeps the default, and other text throws NumberFormatException.
        return v == null || v.trim().isEmpty() ? defaultValue : (int) Math.round(Double.parseDouble(v.trim()));
    }

    public int getLstMinSegmentSize() {
        return lstMinSegmentSize;
    }

    public int getLstMaxGapSize() {
        return lstMaxGapSize;
    }

    public int getLohMinEventSize() {
        return lohMinEventSize;
    }

    public int getLohMaxGapSize() {
        return lohMaxGapSize;
    }

    public int getTaiMinEventSize() {
        return taiMinEventSize;
    }

    public int getTaiMaxGapSize() {
        return taiMaxGapSize;
    }
}
