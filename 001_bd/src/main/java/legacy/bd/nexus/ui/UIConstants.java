package legacy.bd.nexus.ui;

import java.awt.Color;

/** Colours shared by the older views for copy-number and zygosity events. */
public final class UIConstants {

    /** Copy-number gain (insertion). */
    public static final Color INSERTION_COLOR = new Color(0, 0, 255);
    /** Copy-number loss (deletion). */
    public static final Color DELETION_COLOR = new Color(255, 0, 0);
    /** Absence of heterozygosity. */
    public static final Color HOMOZYGOUS_COLOR = new Color(230, 180, 0);
    /**
     * Allelic imbalance, drawn above the axis in the zygosity frequency plot.
     */
    public static final Color ALLELE_IMBALANCE_COLOR = new Color(128, 0, 160);
    /** No zygosity call. */
    public static final Color MISSING_COLOR = new Color(200, 200, 200);
    /** A copy-number event of unknown direction. */
    public static final Color NAN_COLOR = new Color(128, 128, 128);
    /**
     * Gain and loss in lighter shades of blue and red than INSERTION_COLOR and DELETION_COLOR.
     */
    public static final Color ANY_GAIN = new Color(100, 149, 237);
    public static final Color ANY_LOSS = new Color(240, 128, 128);

    private UIConstants() {
    }
}
