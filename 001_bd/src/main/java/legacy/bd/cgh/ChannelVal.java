package legacy.bd.cgh;

/**
 * A probe value and the channel it was measured on (0 for single-channel data; 0 and 1 for the
 * two channels of a two-colour array).
 */
public class ChannelVal {
    public final double val;
    public final int channel;

    public ChannelVal(double val, int channel) {
        this.val = val;
        this.channel = channel;
    }

    /** A single-channel value. */
    public ChannelVal(double val) {
        this(val, 0);
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches
        // Double.hashCode.
        return o instanceof ChannelVal && ((ChannelVal) o).channel == channel
                && Double.compare(((ChannelVal) o).val, val) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(val) * 31 + channel;
    }

    @Override
    public String toString() {
        // Channel 0 prints only the value ("1.5"); other channels append it ("1.5@1").
        return channel == 0 ? Double.toString(val) : val + "@" + channel;
    }
}
