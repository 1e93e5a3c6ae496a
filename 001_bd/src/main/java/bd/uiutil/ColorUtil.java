package bd.uiutil;

import java.awt.Color;

/**
 * Colour helpers for text drawn over coloured backgrounds.
 */
public class ColorUtil {

    /** Foreground of list items that stand apart from the regular entries. */
    public static final Color SPECIAL_LIST_ITEM_COLOR = new Color(0, 0, 160);

    private ColorUtil() {
    }

    /**
     * Black or white, whichever reads better on the background: white below a perceived
     * brightness of one half.
     */
    public static Color foregroundColor(Color background) {
        // The weights sum to 1, so luminance runs from 0 to 1. Pure red gives 0.299 and white
        // text; pure green gives 0.587 and black; grey 128 gives 0.502 and black.
        double luminance = (0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue()) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    public static String foregroundHexColor(Color background) {
        return getHexColorString(foregroundColor(background));
    }

    /**
     * The colour as "#rrggbb".
     */
    public static String getHexColorString(Color color) {
        // Lower-case, with alpha dropped: Color(255, 128, 0) gives "#ff8000".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
}
