package bd.nexus.operations;

/**
 * Values stored per CN event for its mosaic call: no call made, non-mosaic, mosaic.
 */
public final class MosaicCaller {
    private MosaicCaller() {
    }

    /**
     * These values are stored per event, so they must not change.
     */
    public static int NIL() {
        return -1;
    }

    public static int NO_MOSAIC() {
        return 0;
    }

    public static int YES_MOSAIC() {
        return 1;
    }
}
