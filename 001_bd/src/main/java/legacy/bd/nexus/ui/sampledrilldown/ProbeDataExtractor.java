package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Color;
import java.nio.FloatBuffer;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Takes the plot data out of probe values, chromosome by chromosome: the values as floats, and
 * whether they come from more than one channel (then each probe is coloured by its channel,
 * otherwise each chromosome gets a colour of a rainbow).
 */
public class ProbeDataExtractor {

    /** Probe colours of the channels of a two-colour array. */
    private static final Color[] CHANNEL_COLORS = {new Color(200, 0, 0), new Color(0, 150, 0)};

    private final int chromCount;
    private boolean multiChannel;

    public ProbeDataExtractor(int chromCount) {
        this.chromCount = chromCount;
    }

    /**
     * The probes' values, written into target when it can hold them all (its limit then set to
     * their count), else into a new buffer; notes whether any probe is on a channel other than 0.
     */
    public FloatBuffer extractFloatValues(ValuedRegionList<ChannelVal> probes, FloatBuffer target) {
        int n = probes.size();
        // target is reused only when it can hold every value; otherwise a new buffer is filled and
        // target is left as it was.
        FloatBuffer result = target != null && target.capacity() >= n ? target : FloatBuffer.allocate(n);
        // Absolute puts don't move the position, so after clear and limit(n) the n values read
        // from position 0.
        result.clear();
        for (int i = 0; i < n; i++) {
            ChannelVal v = probes.get(i).getValue();
            result.put(i, (float) v.val);
            if (v.channel != 0) {
                // Never reset: once a probe is off channel 0, later calls still report
                // multi-channel.
                multiChannel = true;
            }
        }
        result.limit(n);
        return result;
    }

    /** Whether any probe seen so far was measured on a channel other than 0. */
    public boolean isMultiChannel() {
        return multiChannel;
    }

    /** Each probe's colour by its channel. */
    public Color[] extractChnnelColors(ValuedRegionList<ChannelVal> probes) {
        Color[] result = new Color[probes.size()];
        int i = 0;
        for (ValuedRegion<ChannelVal> p : probes) {
            int c = p.getValue().channel;
            // Channels outside 0..1 are drawn gray.
            result[i++] = c >= 0 && c < CHANNEL_COLORS.length ? CHANNEL_COLORS[c] : Color.GRAY;
        }
        return result;
    }

    /** One colour per chromosome, going round the hues. */
    public Color[] getChromColors() {
        Color[] result = new Color[chromCount];
        for (int i = 0; i < chromCount; i++) {
            // Hues step by 1/count round the circle, so the last colour doesn't repeat the first:
            // 24 chromosomes step by 1/24.
            result[i] = Color.getHSBColor((float) i / Math.max(1, chromCount), 0.85f, 0.75f);
        }
        return result;
    }
}
