/*
 * Turns one structural variant event into its drawable form for a single chromosome track. Each
 * breakend on that chromosome is converted to pixels as an SvBndView, and the event label is
 * added. Their union gives the rectangle used for stacking and hit-testing. The stacking level set
 * through setTrackLvl determines the event's y in calcEventY. Painting, click handling and hover
 * checks all use that y, so the level must be set before they give row-correct results.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;

public class SvEventView {
    // int-art tries to use .5 padding 'between' pixels to make perfect boundary, misc workarounds to make
    // line not bleed into pixel boundaries after rendering
    static final int EVENT_Y_PAD = 7;
    private static final int EVENT_H = 3;
    /**
     * Alpha 120 of 255 makes breakend regions translucent over the event bar.
     */
    private static final int BND_ALPHA = 120;

    // state objects
    final int tableModelIndex;
    final SvEventDetails event;
    /**
     * x and width span every breakend region, breakend label and the event label. y and height
     * stay fixed, and the row offset is applied separately through calcEventY.
     */
    private final Rectangle boundsPix;
    private final List<SvBndView> bndViews;
    /**
     * The span from the leftmost to the rightmost breakend position pixel sets the extent of the
     * event bar.
     */
    private final int startBndPix;
    private final int endBndPix;
    private final SvEventLabel eventLabel;

    // dynamic state
    private int trackLvl = 0;

    static SvEventView createSvEventView(
            SvEventDetails event,
            int tableModelIdx,
            String chromName,
            SvEventTrackViewTransformer.PointTransform ptXform,
            FontMetrics fontMetrics,
            ChromosomeRegion viewChrRegion,
            Rectangle2D viewRegion
    ) {
        List<SvBndView> bndViews = new ArrayList<>();

        double minStart = Double.MAX_VALUE;
        double maxEnd = Double.MIN_VALUE;
        double minPos = Double.MAX_VALUE;
        double maxPos = Double.MIN_VALUE;

        // NOTE: the boundary event start-end is based on raw confidence region
        for (FusionDetails fus : event.getFusions()) {
            for (SvBreakEndDetails bnd : fus.getBreakEnds()) {
                // Breakends on other chromosomes are skipped, so a fusion to another chromosome
                // contributes only its local end here.
                if (chromName.equals(bnd.getChromName())){
                    // Widening by half a base lets a single base cover its whole pixel cell.
                    // Example: scale 2 and position 10 give posStart 19 and posEnd 21.
                    int start = ptXform.toPixX(bnd.getStart() - 0.5);
                    int end = ptXform.toPixX(bnd.getEnd() + 0.5);
                    int pos = bnd.getPos();
                    int posStart = ptXform.toPixX(pos - 0.5);
                    int posEnd = ptXform.toPixX(pos + 0.5);
                    SvBndView bv = new SvBndView(bnd, fus, start, end, posStart, posEnd, fontMetrics, viewChrRegion);
                    bndViews.add(bv);
                    minStart = Math.min(minStart, bv.boundStartPix);
                    maxEnd = Math.max(maxEnd, bv.boundEndPix);
                    minPos = Math.min(minPos, bv.posStartPix);
                    maxPos = Math.max(maxPos, bv.posEndPix);
                }
            }
        }
        // The label is positioned against the leftmost breakend bound, and the view's left x
        // serves as its clip edge.
        SvEventLabel eventLabel = SvEventLabel.createSvLabelView((int) minStart, getSvTypeStr(event), fontMetrics,
                viewRegion.getX());

        // combined event/eventLabel fits in this pix range
        int boundPixStart = (int) Math.min(minStart, eventLabel.startPix);
        int boundPixWidth = (int) (maxEnd - boundPixStart);
        Rectangle boundsPix = new Rectangle(boundPixStart, EVENT_Y_PAD, boundPixWidth, SvBndView.BND_H);

        return new SvEventView(event, tableModelIdx, boundsPix, bndViews, (int) minPos, (int) maxPos, eventLabel);
    }

    // setter keeps model independent from view
    void setTrackLvl(int lvl) {
        // Levels come from the transformer's greedy stacking, and every y position in this class
        // derives from this value.
        trackLvl = lvl;
    }

    Rectangle getBoundsPix() {
        return boundsPix;
    }

    /**
     * Compact rendering at y 0 draws the bar and translucent regions, without positions or labels.
     */
    void paintClosed(Graphics2D g) {
        Color eventColor = getSvColor(event);
        paintEventRegion(g, 0, eventColor);
        // The colour is set once before the loop because paintRegion draws with whatever colour is
        // current.
        g.setColor(addAlpha(eventColor));

        for (SvBndView bnd : bndViews) {
            bnd.paintRegion(g, 0);
        }
    }

    void paintSvEvent(Graphics2D g) {
        int eventY = calcEventY();
        Color eventColor = getSvColor(event);
        paintEventRegion(g, eventY, eventColor);
        paintEventBreakEnds(g, eventY, eventColor);
        eventLabel.paintEventLabel(g, eventY);
    }

    /** @return true if point should be on top of event, by pixel coordinates */
    boolean isPointOnEvent(double x, double y) {
        int eventY = calcEventY();
        // The box test is half-open. A miss falls through to the event label's own hit area.
        boolean isWithinBoundsX = boundsPix.x <= x && x < boundsPix.x + boundsPix.width;
        boolean isWithinBoundsY = eventY <= y && y < eventY + boundsPix.height;
        boolean isWithinBounds = isWithinBoundsX && isWithinBoundsY;
        return isWithinBounds || eventLabel.isMouseOverLabel(eventY, x, y);
    }

    Optional<SvBreakEndDetails> getPairedBndToClicked(double screenX, double screenY) {
        int eventY = calcEventY();
        // The first breakend whose label contains the point decides the paired breakend; empty if
        // none does.
        for (SvBndView bnd : bndViews) {
            if (bnd.pixelIntersectsLabel(screenX, screenY, eventY)) {
                return bnd.getPairedBreakEnd();
            }
        }
        return Optional.empty();
    }

    /**
     * update whether the event label is hovered
     *
     * @return true if the mouse is over the event label
     */
    boolean updateHoverLabel(double screenX, double screenY) {
        int eventY = calcEventY();
        return eventLabel.updateHoverLabel(eventY, screenX, screenY);
    }

    public int getTableModelIndex() {
        return tableModelIndex;
    }

    public SvEventDetails getEvent() {
        return event;
    }

    public int getEventY() {
        return calcEventY();
    }

    public int getOutlineHeight() {
        return SvBndView.BND_H;
    }

    private int calcEventY() {
        // Example: level 2 gives 7 + 27*2 + 8 = 69.
        return EVENT_Y_PAD + SvEventTrackViewTransformer.LVL_HEIGHT * trackLvl + SvBndView.BND_H;
    }

    private void paintEventRegion(Graphics2D g, int eventY, Color eventColor) {
        g.setColor(eventColor);
        // Centres the 3-pixel bar in the 8-pixel band: y = eventY + 4 - 1 = eventY + 3.
        int y = eventY + SvBndView.BND_H / 2 - EVENT_H / 2;
        int width = endBndPix - startBndPix;
        g.fillRect(startBndPix, y, width, EVENT_H);
    }

    /**
     * Regions, then black positions, then blue labels are drawn in that order, so later layers
     * appear on top of earlier ones.
     */
    private void paintEventBreakEnds(Graphics2D g, int eventY, Color eventColor) {
        // paint sv breakend regions
        g.setColor(addAlpha(eventColor));
        for (SvBndView bnd : bndViews) {
            bnd.paintRegion(g, eventY);
        }

        // paint sv breakend positions
        g.setColor(Color.BLACK);
        for (SvBndView bnd : bndViews) {
            bnd.paintPosition(g, eventY);
        }

        // paint sv breakend labels (if applicable, e.g. discordant fusion)
        g.setColor(Color.BLUE);
        Font prevFont = g.getFont();
        g.setFont(g.getFont().deriveFont(underlineFontAttributes()));
        for (SvBndView bnd : bndViews) {
            bnd.paintLabel(g, eventY);
        }
        // Restoring the font keeps the underline off anything painted afterwards.
        g.setFont(prevFont);
    }

    private static String getSvTypeStr(SvEventDetails event) {
        // The visitor derives the type text from the event's vendor information.
        return event.acceptVendorInfoVisitor(SvUiConstants.TYPE_LABEL_VISITOR);
    }

    private Color getSvColor(SvEventDetails event) {
        return event.acceptVendorInfoVisitor(SvUiConstants.SV_EVENT_COLOR_DECIDER);
    }

    private Color addAlpha(Color c) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), BND_ALPHA);
    }

    /**
     * Shared by the breakend labels here and the hovered event label in SvEventLabel.
     */
    static Map<TextAttribute, Integer> underlineFontAttributes() {
        return Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    public SvEventView(SvEventDetails event, int tableModelIndex, Rectangle boundsPix, List<SvBndView> bndViews,
                       int startBndPix, int endBndPix, SvEventLabel eventLabel) {
        this.event = event;
        this.tableModelIndex = tableModelIndex;
        this.boundsPix = boundsPix;
        this.bndViews = bndViews;
        this.startBndPix = startBndPix;
        this.endBndPix = endBndPix;
        this.eventLabel = eventLabel;
    }
}
