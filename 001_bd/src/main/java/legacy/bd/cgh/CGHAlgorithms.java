package legacy.bd.cgh;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Numeric helpers over probe data.
 */
public class CGHAlgorithms {

    private CGHAlgorithms() {
    }

    /**
     * The moving average of probe values: for each probe, the mean of the values of all probes
     * whose position lies within halfWindow of its own (positions sorted ascending). NaN values
     * are left out of the means. Writes into result when it is large enough, else into a new
     * buffer; returns the buffer written.
     */
    public static FloatBuffer computeMovingAverage(IntBuffer positions, FloatBuffer values, double halfWindow, FloatBuffer result) {
        // Only the first n entries of either buffer are read, n being the shorter limit; the extra
        // entries of the longer one are ignored.
        int n = Math.min(positions.limit(), values.limit());
        // A result buffer that is too small is not touched; the caller must use the returned
        // buffer.
        FloatBuffer out = result != null && result.limit() >= n ? result : FloatBuffer.allocate(n);
        int lo = 0;
        int hi = 0;
        double sum = 0;
        int count = 0;
        for (int i = 0; i < n; i++) {
            double p = positions.get(i);
            // Both window edges only move forward because positions ascend, so each probe enters
            // and leaves the sums once and the pass is linear. Example: positions 10, 20, 30 and
            // halfWindow 10 give probe 20 the mean of all three.
            while (hi < n && positions.get(hi) <= p + halfWindow) {
                float v = values.get(hi++);
                if (!Float.isNaN(v)) {
                    sum += v;
                    count++;
                }
            }
            // With halfWindow not negative this loop stops at probe i at the latest, since its own
            // position is never below p - halfWindow.
            while (positions.get(lo) < p - halfWindow) {
                float v = values.get(lo++);
                if (!Float.isNaN(v)) {
                    sum -= v;
                    count--;
                }
            }
            // NaN when every value in the window is NaN.
            out.put(i, count > 0 ? (float) (sum / count) : Float.NaN);
        }
        return out;
    }
}
