package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Dimension;

/** The chromosome zoom tool laid out vertically, chromosome start at the top, in a strip of a given width. */
public class VerticalChromIdeogramZoomTool extends ChromIdeogramZoomTool {

    public VerticalChromIdeogramZoomTool(int width) {
        super(false);
        setWidth(width);
    }

    /** Fixes the strip's width in pixels. */
    public void setWidth(int width) {
        // The width is pinned by the minimum, preferred and maximum sizes, while the height may
        // run from 50 pixels to any size, 300 preferred.
        setMinimumSize(new Dimension(width, 50));
        setPreferredSize(new Dimension(width, 300));
        setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
        // Without this the layout keeps using the old sizes.
        revalidate();
    }
}
