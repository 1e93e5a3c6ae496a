package legacy.bd.util;

/**
 * Numeric odds and ends.
 */
public final class Misc {

    private Misc() {
    }

    /** Neither NaN nor infinite. */
    public static boolean isFinite(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }
}
