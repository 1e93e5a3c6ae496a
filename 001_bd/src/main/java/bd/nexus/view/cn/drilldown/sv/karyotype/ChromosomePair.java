/*
 * Lays out one chromosome pair cell from the rectangle given by the layout and paints into it. A
 * name band sits at the top and a drawing area below it. One or two vertical lanes hold the
 * chromosome drawing, scaled to the row's longest chromosome. `setOuterBoundary` must be called
 * before `paint`, because the lane geometry comes from the drawing area.
 */
package bd.nexus.view.cn.drilldown.sv.karyotype;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;

class ChromosomePair {

    /**
     * The debug outlines of the three areas are drawn only when this constant is switched on.
     */
    private static final boolean SHOW_LAYOUT = false;

    private static final double DEFAULT_LANE_WIDTH = 0.14;
    private static final double MAX_LANE_WIDTH_SCALE = 0.1;  // Relative to drawing area height

    private static final double[] HAPLOID_LANE_CENTERS = {0.5};
    private static final double[] DIPLOID_LANE_CENTERS = {0.4, 0.6};

    private final Rectangle2D.Double outerBoundary = new Rectangle2D.Double();
    private final Rectangle2D.Double nameArea = new Rectangle2D.Double();
    private final Rectangle2D.Double drawingArea = new Rectangle2D.Double();

    private final ChromosomeInfo chromosome;
    private final SvConfig svConfig;
    private final double maxChromLen;
    private final double effectiveChromLen;  // Length from min start to max end of this chromosome

    private final ChromCore chromCore;

    ChromosomePair(ChromosomeInfo chromosome, SvConfig svConfig, double maxChromLen) {
        this.chromosome = chromosome;
        this.svConfig = svConfig;
        this.maxChromLen = maxChromLen;
        effectiveChromLen = chromosome.maxEnd - chromosome.minStart + 1.0;  // 1.0: start to end is fence-post problem
        chromCore = new ChromCore(chromosome);
    }

    double getRelativeWidth() {
        // Non-autosomes get 0.7 of an autosome column, since they are drawn with one lane instead
        // of two.
        return chromosome.isAutosome() ? 1 : 0.7;
    }

    double getEffectiveChromLen() {
        return effectiveChromLen;
    }

    void setOuterBoundary(Rectangle2D.Double outerBoundary) {
        this.outerBoundary.setRect(outerBoundary);
        this.nameArea.setRect(outerBoundary.x, outerBoundary.y, outerBoundary.width, svConfig.getChrPairUpperMargin());
        // The drawing area starts just below the name band and gives up the whole pair margin, so
        // the part of the margin beyond the upper one is left below it.
        this.drawingArea.setRect(outerBoundary.x, nameArea.y + nameArea.height, outerBoundary.width,
                outerBoundary.height - svConfig.getChrPairTotalMargin());
    }

    void paint(Graphics2D g, double maxEffectiveChromLen) {
        if (SHOW_LAYOUT) {
            paintBoundaries(g);
        }
        paintChromName(g);
        // The name is always drawn, but lanes are drawn only when all three lengths are positive,
        // which avoids dividing by zero in the scale.
        if (effectiveChromLen > 0 && maxChromLen > 0 && maxEffectiveChromLen > 0) {
            paintChromDrawings(g, maxEffectiveChromLen);
        }
    }

    private void paintBoundaries(Graphics2D g) {
        g.setColor(new Color(0.7f, 0.7f, 0.7f));
        g.draw(outerBoundary);
        g.draw(nameArea);
        g.draw(drawingArea);
    }

    private void paintChromName(Graphics2D g) {
        g.setFont(svConfig.getChrLabelFont());
        final FontMetrics fontMetrics = g.getFontMetrics();

        final String chromName = chromosome.name;
        final Rectangle2D chromNameBounds = fontMetrics.getStringBounds(chromName, g);

        g.setColor(Color.BLACK);

        final double x = nameArea.x + 0.5 * (nameArea.width - chromNameBounds.getWidth());
        // Placing the baseline 0.4 of the ascent below the band's middle roughly centres the
        // glyphs vertically; the name is also centred horizontally.
        final double y = nameArea.y + 0.5 * nameArea.height + 0.4 * fontMetrics.getAscent();
        g.drawString(chromName, (float) x,  (float) y);
    }

    private void paintChromDrawings(Graphics2D g, double maxEffectiveChromLen) {
        // Autosomes get two lanes, at 0.4 and 0.6 of the width; any other chromosome gets one
        // centred lane.
        final ChromLane[] chromLanes = chromosome.isAutosome() ? createChromLanes(DIPLOID_LANE_CENTERS)
                                                               : createChromLanes(HAPLOID_LANE_CENTERS);
        for (ChromLane chromLane : chromLanes) {
            chromLane.paint(g, maxEffectiveChromLen);
        }
    }

    private ChromLane[] createChromLanes(double[] laneCenters) {
        // The lane width is a fraction of the drawing width, capped so that its pixel width stays
        // within 10% of the drawing height. For example, 100 wide by 300 tall keeps 0.14, while
        // 200 wide by 100 tall gives 0.05.
        final double maxLaneWidth = MAX_LANE_WIDTH_SCALE * drawingArea.height / drawingArea.width;
        final double laneWidth = Math.min(DEFAULT_LANE_WIDTH, maxLaneWidth);

        final ChromLane[] chromLanes = new ChromLane[laneCenters.length];
        for (int laneIndex = 0; laneIndex < chromLanes.length; laneIndex++) {
            chromLanes[laneIndex] = new ChromLane(laneWidth, laneCenters[laneIndex]);
        }
        return chromLanes;
    }

    // X (width dim) coordinates are relative to chromosome pair that it's drawn in, from 0 at left to 1 at right
    private class ChromLane {

        private final Rectangle2D.Double boundary;

        private ChromLane(double laneWidth, double laneCenter) {
            final double x = drawingArea.x + (laneCenter - 0.5 * laneWidth) * drawingArea.width;
            // Dividing by the relative width makes the lane of a 0.7-wide pair as many pixels wide
            // as an autosome lane with the same fraction, because that pair's drawing width is 0.7
            // of a full column.
            final double width = laneWidth * drawingArea.width / getRelativeWidth();
            this.boundary = new Rectangle2D.Double(x, drawingArea.y, width, drawingArea.height);
        }

        private void paint(Graphics2D g, double maxEffectiveChromLen) {
            final AffineTransform nucToPix = createNucToPix(maxEffectiveChromLen);
            final Rectangle drawableArea = drawingArea.getBounds();
            chromCore.paint(g, nucToPix, drawableArea, drawableArea);
        }

        /**
         * Maps a unit x range onto the lane's width and nucleotides onto its height, offset to the
         * lane's top-left corner; with a height of 600 and a longest chromosome of 200e6, y scales
         * by 3e-6 px per nucleotide.
         */
        private AffineTransform createNucToPix(double maxEffectiveChromLen) {
            final double m00 = boundary.width;
            final double m10 = 0;
            final double m01 = 0;
            final double m11 = (boundary.height) / maxEffectiveChromLen;
            final double m02 = boundary.x;
            final double m12 = boundary.y;
            return new AffineTransform(m00, m10, m01, m11, m02, m12);
        }
    }
}
