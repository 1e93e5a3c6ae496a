/*
 * Holds fixed strings for KB copy number event types, a mapping from the call types Gain and Loss
 * to the one-copy KB types, and the clinical impact tier options.
 */
package bd.nexus.view.cn.drilldown;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KbEventTypeConstants {

    public static final String ONE_COPY_GAIN = "One-Copy Gain";
    public static final String ONE_COPY_LOSS = "One-Copy Loss";

    public static final String[] KB_CN_TYPES = {
        "Amplification",
        ONE_COPY_GAIN,
        "Unchanged",
        ONE_COPY_LOSS,
        "Homozygous Loss",
        "Any Gain",
        "Any Loss",
        "Any CNV"
    };

    /**
     * Double-brace initialisation makes an anonymous HashMap subclass that stays mutable despite
     * final; lookups of other call types return null.
     */
    public static final Map<String, String> CALL_TYPE_TO_KB_TYPE = new HashMap<String, String>() {{
            put("Gain", KbEventTypeConstants.ONE_COPY_GAIN);
            put("Loss", KbEventTypeConstants.ONE_COPY_LOSS);
        }};
    
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw.
     */
    public static final List<String> CLINICAL_IMPACT_OPTIONS = Arrays.asList(
            "Tier I - Level A",
            "Tier I - Level B",
            "Tier II - Level C",
            "Tier II - Level D",
            "Tier III",
            "Tier IV");
    
}
