package legacy.bd.nexus.data;

import java.util.Map;

/** Copy-number call values and their names: 1 gain, -1 loss, 2 amplification, -2 homozygous loss. */
public final class CallConstants {

    private static final int GAIN = 1;
    private static final int LOSS = -1;
    private static final int HIGH_GAIN = 2;
    private static final int BIG_LOSS = -2;

    private CallConstants() {
    }

    /**
     * Values other than the four calls, 0 among them, are named "Unknown".
     */
    public static String getCallValueName(int value) {
        switch (value) {
            case GAIN: return "Gain";
            case LOSS: return "Loss";
            case HIGH_GAIN: return "Amplification";
            case BIG_LOSS: return "Homozygous Loss";
            default: return "Unknown";
        }
    }

    /** As {@link #getCallValueName}, for a region with one copy (a male X or Y): -2 is a hemizygous loss. */
    public static String getHemizygousCallValueName(int value) {
        // Only -2 is named differently. The values 1, -1 and 2 keep their usual names.
        return value == BIG_LOSS ? "Hemizygous Loss" : getCallValueName(value);
    }

    public static boolean treatAsGain(int value) {
        // Gains (1), amplifications (2) and any larger value all count as gains.
        return value > 0;
    }

    /** Adds each copy-number event name with its call value, in menu order. */
    public static void fillEventMap(Map<String, Integer> eventMap) {
        // The array fixes the order in which names are put. A name already in the map gets its
        // value replaced.
        for (int value : new int[]{GAIN, LOSS, HIGH_GAIN, BIG_LOSS}) {
            eventMap.put(getCallValueName(value), value);
        }
    }
}
