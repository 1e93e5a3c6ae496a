/*
 * Draws each visible probe as its own anti-aliased shape and records where it landed for tooltips.
 * paint walks the chromosomes and probe ranges chosen by DensityPlotInfo and maps each probe's
 * start, end and value through global2view. It draws a circle when the span is about one diameter
 * wide on screen, and a rounded bar otherwise. Shape size and opacity shrink as probes per pixel
 * column grow, while parent-of-origin probes get their own colour and a larger size. Every paint
 * rebuilds the ToolTipper that getToolTip consults, so tooltips reflect the last paint only, and
 * none exist before the first.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * DensityPlotter impl that draws each probe as a circle or rounded rectangle
 */
class DensityPlotterLow implements DensityPlotter {

    /**
     * Bounds of the standard fill radius in view pixels: it is 3.0 when probesPerPixelColumn is 0
     * and tends toward 2.0 as that grows.
     */
    private static final double RADIUS_MIN = 2.0;
    private static final double RADIUS_MAX = 3.0;
    /**
     * Parent-of-origin probes are drawn this many times larger than standard ones.
     */
    private static final double BIG_RADIUS_SCALE = 1.5;
    private static final double RADIUS_DIF = RADIUS_MAX - RADIUS_MIN;
    /**
     * Lowest opacity fraction for chromosome-coloured probes, however crowded the column.
     */
    private static final double MIN_DARKNESS = 0.2;

    private final DensityPlotData data;
    /**
     * Replaced by each paint call; null until the first one.
     */
    private DensityPlotToolTipper toolTipper = null;

    DensityPlotterLow(DensityPlotData data) {
        this.data = data;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, DensityPlotInfo info) {
        // Work on a copy so the hint, stroke and colours set here do not leak into the caller's
        // Graphics2D.
        g = (Graphics2D) g.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final Point2D.Double ptSrc = new Point2D.Double();
        final Point2D.Double ptDst = new Point2D.Double();

        final double lineWidth = 1.0;  // keep stroke width fixed!
        final double halfLineWidth = lineWidth / 2.0;
        g.setStroke(new BasicStroke((float) lineWidth));

        // Example: 0 probes per column gives 2.0 + 1.0 / 1 = 3.0; 1 gives 2.5; 3 gives 2.25.
        final double standardFillRadius = RADIUS_MIN + RADIUS_DIF / (1.0 + info.probesPerPixelColumn);
        // A stroke is centred on the outline, so outlines use a radius half a line width smaller
        // and reach the same outer edge as a filled shape.
        final double standardDrawRadius = standardFillRadius - halfLineWidth;
        final ProbeSize standardProbeSize = new ProbeSize(standardFillRadius, standardDrawRadius);

        final double bigFillRadius = BIG_RADIUS_SCALE * standardFillRadius;
        final double bigDrawRadius = bigFillRadius - halfLineWidth;
        final ProbeSize bigProbeSize = new ProbeSize(bigFillRadius, bigDrawRadius);

        // Opacity falls with crowding but never below MIN_DARKNESS: 1 probe per column gives alpha
        // 1/3, adjusted to 0.2 + 0.333 * 0.8 ≈ 0.467, stored as 119.
        final double alpha = 1.0 / (1.0 + 2.0 * info.probesPerPixelColumn);
        final double adjustedAlpha = MIN_DARKNESS + alpha * (1.0 - MIN_DARKNESS);
        int alphaAsInt = (int) Math.round(adjustedAlpha * 255.0);
        // A floor of 1 keeps the colour from becoming fully transparent.
        if (alphaAsInt < 1) alphaAsInt = 1;

        final ArrayList<ToolTipperProbe> toolTipperProbes = new ArrayList<>();

        for (int chromosomeIndex = info.chromosomeIndexMin; chromosomeIndex <= info.chromosomeIndexMax; chromosomeIndex++) {
            final int nProbesOnChromosome = data.nProbesByChromosome[chromosomeIndex];
            final double chromosomeOffsetX = data.chromosomeBoundaries[chromosomeIndex];

            final IntBuffer starts = data.startsByChromosome[chromosomeIndex];
            final IntBuffer ends = data.endsByChromosome[chromosomeIndex];
            final FloatBuffer values = data.valuesByChromosome[chromosomeIndex];

            final ParentOfOriginProbeColors parentOfOrigins = data.parentOfOrigins[chromosomeIndex];

            final Color chromosomeColor = data.chromosomeColors[chromosomeIndex];

            // Only the index range DensityPlotInfo picks for this chromosome is visited; all
            // buffers are indexed by probe index within the chromosome.
            final int probeIndexMinOfChromosome = info.decideProbeIndexMinOfChromosome(chromosomeIndex);
            final int probeIndexMaxOfChromosome = info.decideProbeIndexMaxOfChromosome(chromosomeIndex, nProbesOnChromosome);

            for (int probeIndex = probeIndexMinOfChromosome; probeIndex <= probeIndexMaxOfChromosome; probeIndex++) {
                ProbeSize currentProbeSize = standardProbeSize;
                // Parent-of-origin probes keep their own colour and the big size; all others use
                // the chromosome colour with the shared crowding alpha.
                if (parentOfOrigins.containsProbeIndex(probeIndex)) {
                    g.setColor(parentOfOrigins.getColor(probeIndex));
                    currentProbeSize = bigProbeSize;

                } else {
                    g.setColor(new Color(chromosomeColor.getRed(), chromosomeColor.getGreen(), chromosomeColor.getBlue(), alphaAsInt));
                }

                final int start = starts.get(probeIndex);
                final int end = ends.get(probeIndex);

                ptSrc.y = values.get(probeIndex);
                // Widen the span by half a unit on each side, so a probe whose start equals its
                // end still covers one unit; the chromosome boundary shifts x into genome-wide
                // coordinates.
                ptSrc.x = start + chromosomeOffsetX - 0.5;
                global2view.transform(ptSrc, ptDst);
                final double xStart = ptDst.x;

                // Only x changes, so ptDst.y from this second transform is the value's screen y
                // used below.
                ptSrc.x = end + chromosomeOffsetX + 0.5;
                global2view.transform(ptSrc, ptDst);
                final double xEnd = ptDst.x;

                boolean isFill = true;
                double cenY = ptDst.y;
                // Chromosome-coloured probes whose value falls above or below the view are pinned
                // to its edge and drawn as outlines only, so they show as hollow shapes there;
                // parent-of-origin probes are never pinned.
                if (!parentOfOrigins.containsProbeIndex(probeIndex)) {
                    if (cenY < viewRegion.getMinY() + 1.0) {
                        cenY = viewRegion.getMinY() + 1.0;
                        isFill = false;
                    }
                    if (cenY > viewRegion.getMaxY()) {
                        cenY = viewRegion.getMaxY();
                        isFill = false;
                    }
                }

                // Fresh shapes for each probe; only their position and, for bars, their width are
                // set below.
                final RoundRectangle2D.Double fillRectangle = currentProbeSize.makeFillRectangle();
                final RoundRectangle2D.Double drawRectangle = currentProbeSize.makeDrawRectangle();
                final Ellipse2D.Double fillCircle = currentProbeSize.makeFillCircle();
                final Ellipse2D.Double drawCircle = currentProbeSize.makeDrawCircle();

                // Spans no wider than the diameter, with 1% slack, become a circle centred on the
                // span's midpoint; a fill radius of 2.5 gives a diameter of 5, so spans up to 5.05
                // pixels are circles.
                if (xEnd - xStart <= 1.01 * currentProbeSize.fillDiameter()) {
                    if (isFill) {
                        fillCircle.x = (xStart + xEnd) / 2.0 - currentProbeSize.fillRadius;
                        fillCircle.y = cenY - currentProbeSize.fillRadius;
                        g.fill(fillCircle);

                    } else {
                        drawCircle.x = (xStart + xEnd) / 2.0 - currentProbeSize.drawRadius;
                        drawCircle.y = cenY - currentProbeSize.drawRadius;
                        g.draw(drawCircle);
                    }

                } else {
                    if (isFill) {
                        // The arc size equals the height, so the bar has fully rounded ends and is
                        // as tall as the circle would be.
                        fillRectangle.x = xStart;
                        fillRectangle.width = xEnd - xStart;
                        fillRectangle.y = cenY - currentProbeSize.fillRadius;
                        g.fill(fillRectangle);

                    } else {
                        // Inset by half a line width at each end so the stroked outline stays
                        // inside the span.
                        drawRectangle.x = xStart + halfLineWidth;
                        drawRectangle.width = xEnd - xStart - lineWidth;
                        drawRectangle.y = cenY - currentProbeSize.drawRadius;
                        g.draw(drawRectangle);
                    }
                }

                // The tooltip box uses the unpinned screen y and the raw value, not the pinned
                // cenY.
                toolTipperProbes.add(new ToolTipperProbe(xStart, xEnd, ptDst.y, start, end, ptSrc.y));
            }
        }
        // Hit tolerance uses the standard radius, even for enlarged parent-of-origin probes.
        toolTipper = new ToolTipper(standardFillRadius, toolTipperProbes.toArray(EMPTY_TOOL_TIPPER_PROBES));
    }

    @Override
    public String getToolTip(ContinuousMouseEvent e) {
        // Null before any paint, or when no recorded probe is under the mouse.
        return toolTipper == null ? null : toolTipper.determineToolTip(e);
    }

    private static final ToolTipperProbe[] EMPTY_TOOL_TIPPER_PROBES = new ToolTipperProbe[0];
    private static final DecimalFormat POSITION_FORMAT = new DecimalFormat("#,###");

    /**
     * The screen span and y of one painted probe, plus its prebuilt tooltip text.
     */
    private class ToolTipperProbe {
        private final double pixStart;
        private final double pixEnd;
        private final double pixValue;
        private final String toolTip;

        private ToolTipperProbe(double pixStart, double pixEnd, double pixValue, int nucStart, int nucEnd, double nucValue) {
            this.pixStart = pixStart;
            this.pixEnd = pixEnd;
            this.pixValue = pixValue;
            // Text such as "1,200-1,500 = 0.42": start and end with grouping separators, then the
            // value.
            toolTip = POSITION_FORMAT.format(nucStart) + "-" + POSITION_FORMAT.format(nucEnd) + " = " + nucValue;
        }

        /**
         * Hit test against the probe's screen span and y, each grown by radius on every side.
         */
        private boolean contains(double radius, double x, double y) {
            return (pixStart - radius <= x) && (x <= pixEnd + radius) && (pixValue - radius <= y) && (y <= pixValue + radius);
        }

        private String getToolTip() {
            return toolTip;
        }
    }

    private class ToolTipper implements DensityPlotToolTipper {
        private final double radius;
        private final ToolTipperProbe[] probes;

        private ToolTipper(double radius, ToolTipperProbe[] probes) {
            this.radius = radius;
            this.probes = probes;
        }

        @Override
        public String determineToolTip(ContinuousMouseEvent e) {
            String toolTip = null;
            // Shift to the pixel centre before testing.
            final double x = e.screenX() + 0.5;
            final double y = e.screenY() + 0.5;
            // Linear scan in paint order; the first probe whose box contains the point wins, so
            // where shapes overlap the earliest-painted one supplies the text.
            for (ToolTipperProbe probe : probes) {
                if (probe.contains(radius, x, y)) {
                    toolTip = probe.getToolTip();
                    break;
                }
            }
            return toolTip;
        }
    }

    /**
     * Fill and outline radii for one probe size, with factories for shapes at that size.
     */
    private static class ProbeSize {
        private double drawRadius;
        private double fillRadius;
        private ProbeSize(double fillRadius, double drawRadius) {
            this.drawRadius = drawRadius;
            this.fillRadius = fillRadius;
        }

        double fillDiameter() {
            return 2.0 * fillRadius;
        }

        double drawDiameter() {
            return 2.0 * drawRadius;
        }

        /**
         * Bars start at zero position and width; their height and both arc sizes are the diameter.
         */
        RoundRectangle2D.Double makeFillRectangle() {
            return new RoundRectangle2D.Double(0.0, 0.0, 0.0, fillDiameter(), fillDiameter(), fillDiameter());
        }

        RoundRectangle2D.Double makeDrawRectangle() {
            return new RoundRectangle2D.Double(0.0, 0.0, 0.0, drawDiameter(), drawDiameter(), drawDiameter());
        }

        Ellipse2D.Double makeFillCircle() {
            return new Ellipse2D.Double(0.0, 0.0, fillDiameter(), fillDiameter());
        }

        Ellipse2D.Double makeDrawCircle() {
            return new Ellipse2D.Double(0.0, 0.0, drawDiameter(), drawDiameter());
        }
    }
}
