package legacy.bd.nexus.data;

import java.util.Map;

/**
 * The extra columns of a sample descriptor (quality and event counts), by column name, and whether
 * the sample's calls were changed by hand.
 */
public class ExtraSampleInfo {

    private final Map<String, String> values;
    /**
     * Starts false until setCallsModified is called.
     */
    private boolean callsModified;

    public ExtraSampleInfo(Map<String, String> extraColumns) {
        this.values = extraColumns;
    }

    /** The sample quality from the "Quality" column, or null when there is none or it is not a number. */
    public Float getQuality() {
        // The column name must match exactly. Spaces around the value are trimmed before it is
        // parsed.
        String q = values.get("Quality");
        if (q == null) {
            return null;
        }
        try {
            return Float.valueOf(q.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setCallsModified(boolean callsModified) {
        this.callsModified = callsModified;
    }
}
