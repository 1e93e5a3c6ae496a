package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.Dimension;

/** The chromosome zoom tool laid out horizontally, in a strip of a given height. */
public class HorizontalChromIdeogramZoomTool extends ChromIdeogramZoomTool {

    public HorizontalChromIdeogramZoomTool(int height) {
        super(true);
        setMinimumSize(new Dimension(50, height));
        setPreferredSize(new Dimension(300, height));
        // Height is fixed in all three sizes; only the width stretches with the layout.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
    }
}
