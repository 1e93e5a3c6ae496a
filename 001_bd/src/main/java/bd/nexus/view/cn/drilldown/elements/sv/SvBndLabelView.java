/*
 * Computes the pixel span of a breakend's text label, paints the label and hit-tests points
 * against it. The horizontal bounds are fixed at construction from the breakend's direction.
 * Painting and hit-testing take the event's baseline y, so the label follows whatever row the
 * event is drawn on.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.io.sv.SvBreakEnd;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Optional;

class SvBndLabelView {
    /**
     * Text height that SvEventLabel uses for its own vertical hit-test band.
     */
    static final int LABEL_H = 8;

    final int boundStartPix;
    final int boundEndPix;
    private final String label;
    private final int boundsHeightPix;

    SvBndLabelView(SvBreakEnd bnd, String labelString, int bndPosStartPix, int bndPosEndPix, FontMetrics fontMetrics) {
        label = labelString;
        // The font's full line height becomes the label's vertical extent above the baseline in
        // pixelIntersectsLabel.
        boundsHeightPix = fontMetrics.getHeight();
        int labelWidth = fontMetrics.stringWidth(label);
        Optional<SvBreakEnd.Direction> dirOpt = bnd.getDirection();

        // place label to left or right of breakend consistent with direction
        if (dirOpt.isPresent()) {
            // A RIGHT breakend gets its label starting at the position's right pixel; any other
            // direction gets it ending at the left pixel. Example: position 100..104 and width 30
            // give 104..134 for RIGHT, else 70..100.
            if (dirOpt.get() == SvBreakEnd.Direction.RIGHT) {
                boundStartPix = bndPosEndPix;
                boundEndPix = boundStartPix + labelWidth;
            } else {
                boundEndPix = bndPosStartPix;
                boundStartPix = boundEndPix - labelWidth;
            }
            // center label base on breakend position
        } else {
            // With no direction the label is centred, and integer halving drops a pixel on odd
            // widths: mid 100 and width 31 give 85..115.
            int bndPosMid = (bndPosEndPix + bndPosStartPix) / 2;
            int labelHalfWidth = labelWidth / 2;
            boundStartPix = bndPosMid - labelHalfWidth;
            boundEndPix = bndPosMid + labelHalfWidth;
        }
    }

    void paint(Graphics2D g, int eventY) {
        g.drawString(label, boundStartPix, eventY);
    }

    boolean pixelIntersectsLabel(double x, double y, int eventY) {
        // Comparisons are strict, so points on an edge or on the baseline itself do not count as
        // hits.
        if (boundStartPix < x && x < boundEndPix) {
            int labelMinY = eventY - boundsHeightPix;
            return labelMinY < y && y < eventY;
        }
        return false;
    }
}
