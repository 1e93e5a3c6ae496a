/*
 * Draws each sequence variant of one chromosome as a lollipop: a radial stalk from the plot circle
 * out to the dot radius, capped by a filled circular dot. Each variant first goes through
 * SeqVarOverlapBins, and a variant whose bin is already occupied is skipped. Stroke and colour
 * come from whatever the caller has set on the Graphics2D. The line and arc shapes are reused and
 * changed for every variant, so calls on one instance must not interleave.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

class SeqVarPainter {

    static final float LOLLIPOP_STALK_WIDTH = 0.5f;

    private final Line2D.Double stalkStencil;
    private final Arc2D.Double dotStencil;
    private final SeqVarOverlapBins overlapBins;
    private final int chromIndex;
    private final PlotDim plotDim;
    private final double circleRadius;
    private final double dotCenterRadius;
    private final double dotSizeRadius;

    SeqVarPainter(int chromIndex, int chromMinStart, int chromMaxEnd, PlotDim plotDim) {
        this.stalkStencil = new Line2D.Double();
        this.dotStencil = new Arc2D.Double();
        this.overlapBins = new SeqVarOverlapBins(chromIndex, chromMinStart, chromMaxEnd, plotDim);
        this.chromIndex = chromIndex;
        this.plotDim = plotDim;
        this.circleRadius = plotDim.getCircleRadius();
        this.dotCenterRadius = plotDim.getSeqVarDotCenterRadius();
        this.dotSizeRadius = plotDim.getSeqVarDotSizeRadius();
        setInvariantDotStencilFields();
    }

    /**
     * Size, sweep and arc type never change, so they are set once here and only the position is
     * updated for each dot.
     */
    private void setInvariantDotStencilFields() {
        double dotSizeDiameter = 2*dotSizeRadius;
        dotStencil.width = dotSizeDiameter;
        dotStencil.height = dotSizeDiameter;
        dotStencil.start = 0;
        // A 360-degree CHORD arc with equal width and height fills as a full circle.
        dotStencil.extent = 360;
        dotStencil.setArcType(Arc2D.CHORD);
    }

    void paint(Graphics2D g2, double seqVarPos) {
        double seqVarPosAngle = plotDim.angleOfNucCenter(chromIndex, seqVarPos);
        if (overlapBins.addAndCheckOverlap(seqVarPosAngle)) {
            drawSeqVar(g2, seqVarPosAngle);
        }
    }

    private void drawSeqVar(Graphics2D g2, double seqVarPosAngle) {

        // Draw stalk
        Point2D.Double stalkInnerEndPt = plotDim.getPointOnCenteredCircle(circleRadius, seqVarPosAngle);
        Point2D.Double stalkOuterEndPt = plotDim.getPointOnCenteredCircle(dotCenterRadius, seqVarPosAngle);
        stalkStencil.x1 = stalkInnerEndPt.x;
        stalkStencil.y1 = stalkInnerEndPt.y;
        stalkStencil.x2 = stalkOuterEndPt.x;
        stalkStencil.y2 = stalkOuterEndPt.y;
        g2.draw(stalkStencil);

        // Draw dot
        dotStencil.x = stalkOuterEndPt.x - dotSizeRadius;
        dotStencil.y = stalkOuterEndPt.y - dotSizeRadius;
        g2.fill(dotStencil);
    }
}
