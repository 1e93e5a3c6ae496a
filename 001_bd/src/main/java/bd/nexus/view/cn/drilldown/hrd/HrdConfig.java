/*
 * Holds the fixed font and colors shared by the chromosome elements and the legend, so the LOH,
 * TAI and LST marks match their legend swatches.
 */
package bd.nexus.view.cn.drilldown.hrd;

import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Font;

class HrdConfig {
    
    private final Font chrLabelFont =
            new DefaultFont(Font.PLAIN, 10);

    public Font getChrLabelFont() {
        return chrLabelFont;
    }

    private final Color lstColor = Color.BLACK;

    public Color getLstColor() {
        return lstColor;
    }

    private final Color lohColor = new Color(.9f, .8f, .0f);

    public Color getLohColor() {
        return lohColor;
    }

    private final Color taiColor = new Color(.5f, .0f, .5f);

    public Color getTaiColor() {
        return taiColor;
    }
    
}
