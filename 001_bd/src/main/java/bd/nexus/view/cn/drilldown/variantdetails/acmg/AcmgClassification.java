/*
 * Maps a numeric ACMG score onto one of five classification bands, each with a display name and a
 * default colour, and maps a missing (NaN) score to NONE.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import java.awt.Color;

public enum AcmgClassification {
    /**
     * NONE has an empty name and a colour with alpha 0, so an unscored variant shows no text and
     * no visible colour.
     */
    NONE("", new Color(255, 255, 255, 0)),
    PATHOGENIC("Pathogenic", new Color(0, 0, 0)), // black
    LIKELY_PATHOGENIC("Likely Pathogenic", new Color(128, 128, 128)), // gray
    VUS("VUS", new Color(144, 0, 128)), // purple
    LIKELY_BENIGN("Likely Benign", new Color(152, 255, 152)), // light green
    BENIGN("Benign", new Color(173, 216, 230)); // light blue

    public final String displayName;

    public final Color defaultColor;

    AcmgClassification(String displayName, Color defaultColor) {
        this.displayName = displayName;
        this.defaultColor = defaultColor;
    }

    /**
     * Takes in an ACMG score and returns the classification for that score.
     */
    public static AcmgClassification fromScore(double score) {
        // NaN is tested first because every comparison with NaN is false, so it would otherwise
        // fall through to BENIGN. Positive bounds are inclusive and negative bounds exclusive:
        // 0.95 gives LIKELY_PATHOGENIC, exactly -0.90 gives LIKELY_BENIGN, and exactly -0.99 gives
        // BENIGN.
        if (Double.isNaN(score)) {
            return NONE;
        } else if (score >= 0.99) {
            return PATHOGENIC;
        } else if (score >= 0.90) {
            return LIKELY_PATHOGENIC;
        } else if (score > -0.90) {
            return VUS;
        } else if (score > -0.99) {
            return LIKELY_BENIGN;
        } else {
            return BENIGN;
        }
    }
}
