/*
 * Places an event's type text just left of the event's leftmost drawn pixel. If it would fall past
 * the view's left clip edge, it is drawn at that edge and lower instead. Hover state is stored by
 * updateHoverLabel and read by paintEventLabel, which underlines the text while hovered. All
 * vertical positions are offsets from the event's y, so the label moves with the event's track
 * row.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

class SvEventLabel {
    private static final int EVENT_LABEL_PAD = 1;

    // pure model elements necessary for event support to work
    private final String displayText;

    // view elements
    final int startPix;
    private final int endPix;
    private final int offsetY;

    // dynamic state
    private boolean isMouseHover = false;

    /**
     * Example: eventMinXPix 200 and text width 40 give planned 159..199. With viewLeftClip 170,
     * 159 < 170, so the label becomes 170..210 at offset 17.
     */
    static SvEventLabel createSvLabelView(
            int eventMinXPix,
            String eventLabelStr,
            FontMetrics fontMetrics,
            double viewLeftClip
    ) {
        int labelW = fontMetrics.stringWidth(eventLabelStr);

        // label tries to fit to left of chr event with a pad
        int plannedLabelEndPix = eventMinXPix - EVENT_LABEL_PAD;
        int plannedLabelStartPix = plannedLabelEndPix - labelW;

        // default case
        if (plannedLabelStartPix >= viewLeftClip) {
            // Offset 8 puts the baseline eight pixels below eventY, level with the breakend band.
            return new SvEventLabel(eventLabelStr, plannedLabelStartPix, plannedLabelEndPix, 8);
        }
        // label is clipped. print inside region a bit below
        else {
            // The clipped case uses a baseline 17 below eventY, so the text sits under the event
            // rather than over it.
            return new SvEventLabel(eventLabelStr, (int) viewLeftClip, (int) viewLeftClip + labelW, 17);
        }
    }

    /**
     * Storing the result makes the next paintEventLabel call underline the text.
     */
    boolean updateHoverLabel(int eventY, double screenX, double screenY) {
        isMouseHover = isMouseOverLabel(eventY, screenX, screenY);
        return isMouseHover;
    }

    boolean isMouseOverLabel(int eventY, double screenX, double screenY) {
        int labelY = eventY + offsetY;
        boolean withinLabelX = startPix < screenX && screenX < endPix;
        // The vertical band uses the fixed LABEL_H rather than the font's real height. Both axes
        // use strict comparisons.
        boolean withinLabelY = labelY - SvBndLabelView.LABEL_H < screenY && screenY < labelY;
        return withinLabelX && withinLabelY;
    }

    void paintEventLabel(Graphics2D g, int eventY) {
        g.setColor(Color.BLACK);
        // The font is restored after drawing, so the hover underline does not leak into later
        // painting with the same Graphics2D.
        Font prevFont = g.getFont();
        if (isMouseHover) {
            g.setFont(g.getFont().deriveFont(SvEventView.underlineFontAttributes()));
        }
        int labelY = eventY + offsetY;
        g.drawString(displayText, startPix, labelY);
        g.setFont(prevFont);
    }

    public SvEventLabel(String displayText, int startPix, int endPix, int offsetY) {
        this.displayText = displayText;
        this.startPix = startPix;
        this.endPix = endPix;
        this.offsetY = offsetY;
    }
}
