package legacy.bd.util;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Numeric helpers over arrays and NIO buffers. Buffers are read by absolute index from 0 to
 * their limit; their position is not used or changed.
 */
public final class Array {

    private Array() {
    }

    /**
     * Binary search of a buffer sorted in ascending order: the index of the key, or
     * (-(insertion point) - 1) when it is absent, as in {@link Arrays#binarySearch(int[], int)}.
     */
    public static int binarySearch(IntBuffer sorted, int key) {
        int low = 0;
        int high = sorted.limit() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int v = sorted.get(mid);
            if (v < key) {
                low = mid + 1;
            } else if (v > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -(low + 1);
    }

    /** Sorts the elements from index from (inclusive) to index to (exclusive) in place. */
    public static void sort(IntBuffer buffer, int from, int to) {
        if (to - from < 2) {
            return;
        }
        int[] part = new int[to - from];
        for (int i = from; i < to; i++) {
            part[i - from] = buffer.get(i);
        }
        Arrays.sort(part);
        for (int i = from; i < to; i++) {
            buffer.put(i, part[i - from]);
        }
    }

    /** Smallest element; Integer.MAX_VALUE for an empty buffer. */
    public static int min(IntBuffer buffer) {
        int m = Integer.MAX_VALUE;
        for (int i = 0; i < buffer.limit(); i++) {
            m = Math.min(m, buffer.get(i));
        }
        return m;
    }

    /** Largest element; Integer.MIN_VALUE for an empty buffer. */
    public static int max(IntBuffer buffer) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < buffer.limit(); i++) {
            m = Math.max(m, buffer.get(i));
        }
        return m;
    }

    /** Smallest element as by Math.min, so any NaN gives NaN; +infinity for an empty buffer. */
    public static float min(FloatBuffer buffer) {
        float m = Float.POSITIVE_INFINITY;
        for (int i = 0; i < buffer.limit(); i++) {
            m = Math.min(m, buffer.get(i));
        }
        return m;
    }

    /** Largest element as by Math.max, so any NaN gives NaN; -infinity for an empty buffer. */
    public static float max(FloatBuffer buffer) {
        float m = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < buffer.limit(); i++) {
            m = Math.max(m, buffer.get(i));
        }
        return m;
    }

    /** Index of the smallest finite element; -1 when there is none. */
    public static int minFiniteInd(FloatBuffer buffer) {
        int ind = -1;
        for (int i = 0; i < buffer.limit(); i++) {
            float v = buffer.get(i);
            if (Misc.isFinite(v) && (ind < 0 || v < buffer.get(ind))) {
                ind = i;
            }
        }
        return ind;
    }

    /** Index of the largest finite element; -1 when there is none. */
    public static int maxFiniteInd(FloatBuffer buffer) {
        int ind = -1;
        for (int i = 0; i < buffer.limit(); i++) {
            float v = buffer.get(i);
            if (Misc.isFinite(v) && (ind < 0 || v > buffer.get(ind))) {
                ind = i;
            }
        }
        return ind;
    }

    /** Arithmetic mean; NaN for an empty array. */
    public static double mean(double[] values) {
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        return sum / values.length;
    }

    /** The finite values, in order. */
    public static double[] finiteValues(double[] values) {
        return Arrays.stream(values).filter(Misc::isFinite).toArray();
    }

    /**
     * Median of the finite values (the mean of the two middle ones for an even count); NaN when
     * there are none.
     */
    public static double finiteMedian(double[] values) {
        double[] finite = finiteValues(values);
        if (finite.length == 0) {
            return Double.NaN;
        }
        Arrays.sort(finite);
        int mid = finite.length / 2;
        return finite.length % 2 == 1 ? finite[mid] : (finite[mid - 1] + finite[mid]) / 2.0;
    }
}
