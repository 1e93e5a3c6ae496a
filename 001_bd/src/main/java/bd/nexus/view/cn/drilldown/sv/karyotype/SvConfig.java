package bd.nexus.view.cn.drilldown.sv.karyotype;

import java.awt.Font;

/**
 * Sizes of the karyotype layout: each chromosome pair has a strip for its name above its
 * drawing, and the total margin is that strip plus the gap below the drawing.
 */
public class SvConfig {

    private static final double CHR_PAIR_UPPER_MARGIN = 16;
    private static final double CHR_PAIR_LOWER_MARGIN = 6;

    private final Font chrLabelFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);

    public Font getChrLabelFont() {
        return chrLabelFont;
    }

    public double getChrPairUpperMargin() {
        return CHR_PAIR_UPPER_MARGIN;
    }

    public double getChrPairTotalMargin() {
        // Each pair takes 16 + 6 = 22 beyond its drawing.
        return CHR_PAIR_UPPER_MARGIN + CHR_PAIR_LOWER_MARGIN;
    }
}
