package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.sv.callmodel.FusionDetails;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;

/** paints a single breakend on a single sv */
class SvBndView {
    /**
     * Height in pixels of a breakend's confidence-region bar; the event bounds use it as their
     * height too.
     */
    static final int BND_H  = 8;
    static final int POS_PAD = 2;

    // pure model elements necessary for event support and label creation to work
    private final SvBreakEndDetails bnd;
    private final FusionDetails fus;
    private final SvBndLabelView labelView;

    // view elements
    private final int regStartPix;
    private final int regEndPix;
    final int posStartPix;
    final int posEndPix;

    // union of regions/pos/label
    final double boundStartPix;
    final double boundEndPix;

    /**
     * The label is built first because the union bounds below need its extent; with no label the
     * bounds are the confidence region alone.
     */
    SvBndView(SvBreakEndDetails bnd, FusionDetails fus,
              int regStartPix, int regEndPix,
              int posStartPix, int posEndPix,
              FontMetrics fontMetrics, ChromosomeRegion viewChrRegion) {
        this.bnd = bnd;
        this.fus = fus;
        labelView = createLabelOrNull(bnd, fus, posStartPix, posEndPix, fontMetrics, viewChrRegion);
        this.regStartPix = regStartPix;
        this.regEndPix = regEndPix;
        this.posStartPix = posStartPix;
        this.posEndPix = posEndPix;
        boundStartPix = labelView == null ? regStartPix : Math.min(labelView.boundStartPix, regStartPix);
        boundEndPix = labelView == null ? regEndPix : Math.max(labelView.boundEndPix, regEndPix);
    }

    void paintRegion(Graphics2D g, int eventY) {
        // At least one pixel wide so a region narrower than a pixel is still drawn.
        int w = Math.max(regEndPix - regStartPix, 1);
        g.fillRect(regStartPix, eventY, w, BND_H);
    }

    void paintPosition(Graphics2D g, int eventY) {
        // The position marker extends POS_PAD above and below the region bar, so with BND_H 8 it
        // is 12 pixels tall.
        int y = eventY - POS_PAD;
        int w =  Math.max(posEndPix - posStartPix, 1);
        int h = 2 * POS_PAD + BND_H;
        g.fillRect(posStartPix, y, w, h);
    }

    void paintLabel(Graphics2D g, int eventY) {
        if (labelView != null) {
            labelView.paint(g, eventY);
        }
    }

    boolean pixelIntersectsLabel(double x, double y, int eventY) {
        return labelView != null && labelView.pixelIntersectsLabel(x, y, eventY);
    }

    Optional<SvBreakEndDetails> getPairedBreakEnd() {
        return fus.getPairedBreakEnd(bnd);
    }

    private SvBndLabelView createLabelOrNull(SvBreakEndDetails bnd, FusionDetails fus,
                                             int posStart, int posEnd,
                                             FontMetrics fontMetrics, ChromosomeRegion viewChrRegion) {
        String bndLabelString = getSvBndLabel(bnd, fus, viewChrRegion);
        // An empty label string means no label view, and callers must null-check labelView.
        return bndLabelString.isEmpty() ? null : new SvBndLabelView(bnd.getRawBnd(), bndLabelString, posStart, posEnd, fontMetrics);
    }

    /** if bnd should be linked, return cytoband of the paired breakend, otherwise an empty string */
    private String getSvBndLabel(SvBreakEndDetails bnd, FusionDetails fus, ChromosomeRegion viewChrRegion) {
        // get breakend label only if there is paired breakend on the same fusion that satisfies criteria
        Optional<SvBreakEndDetails> otherBnd = fus.getPairedBreakEnd(bnd);
        if (otherBnd.isPresent() && shouldDisplayLabel(otherBnd.get(), viewChrRegion)) return this.getBndCyto(otherBnd.get());
        else return "";
    }

    /** don't display link if linked breakend lies within the viewed chromosome region
     *  TODO: what about inverted elements?
     */
    private boolean shouldDisplayLabel(SvBreakEndDetails bnd, ChromosomeRegion viewChrRegion) {
        // A paired breakend already visible in the viewed chromosome region gets no label.
        return !viewChrRegion.containsPoint(bnd.getConfidenceRegion().chromosome(), bnd.getPos());
    }

    private String getBndCyto(SvBreakEndDetails bnd) {
        ChromosomeInfo chrInfo = bnd.getConfidenceRegion().getChromInfo();
        int bndPos = bnd.getPos();
        // Passing the same position as start and end looks up the cytoband at a single point.
        return chrInfo.getCytoband(bndPos, bndPos);
    }
}
