package bd.nexus.view.cn.drilldown.elements;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

/**
 * Scales and translates bam depth data to the screen.
 */
abstract class BAMDepthPainter extends BAMPainter {

    /* Vertical margin, in pixels, kept above and below the open-style plot. */
    static final int Y_MARGIN = 5;

    /** The *goal* for spacing between axis labels. Could be larger */
    private static final double TARGET_Y_AXIS_LABEL_SPACING = 20;

    /**
     * For the open style, the maximum tick divisor used when requesting axis
     * labels.
     */
    private static final int MAXIMUM_Y_AXIS_LABELS = 5;

    /**
     * For the open style, the font of the y axis labels.
     */
    private static final Font Y_AXIS_NUMBERS_FONT = UIResources.getTrackFontPref();

    /**
     * The number of nucleotides represented by each depth bin.
     */
    private final int nucleotidesPerBin;

    /**
     * @param nucleotidesPerBin the number of nucleotides represented by each depth bin.
     */
    BAMDepthPainter(int nucleotidesPerBin) {
        this.nucleotidesPerBin = nucleotidesPerBin;
    }

    int nucleotidesPerBin() {
        return nucleotidesPerBin;
    }

    /**
     * Stores depth statistics for one pixel column: the number of mapped
     * nucleotides and the number of mappable columns it covers.
     */
    static class PixelDepthBin {

        /**
         * Running sums for a pixel column; mappedNucs divided by mappableCols is the column's
         * average depth.
         */
        double mappedNucs = 0;

        double mappableCols = 0;

        PixelDepthBin() {
            this(0, 0);
        }

        PixelDepthBin(double mappedNucs, double mappableCols) {
            this.mappedNucs = mappedNucs;
            this.mappableCols = mappableCols;
        }

        /**
         * Returns mappedNucs / mappableCols, or 0 when there are no mappable columns.
         */
        double averageDepth() {
            if (mappableCols <= 0) {
                return 0.0d;
            }
            return mappedNucs / mappableCols;
        }

    }

    /* Hue constants for the heat color map */
    private static final double HUE_SCALE = -0.7d;
    /**
     * The hue is HUE_SCALE times normVal plus HUE_OFFSET, so normVal 0 gives hue 1.65 and normVal
     * 1 gives 0.95; getHSBColor uses only the fractional part of the hue.
     */
    private static final double HUE_OFFSET = 1.65d;

    /**
     * Paints a bar per pixel column, rising from the bottom margin to the warped depth.
     * pixelDepthBins must hold at least viewWidth entries; a null entry paints as depth 0, clamped
     * to the warp minimum.
     */
    static PaintInfo paintOpen(PixelDepthBin[] pixelDepthBins, Graphics2D g2, View bpv, BAMDepthWarp warp) {

        int xOffset = (int) bpv.viewXMin;
        int yOffset = (int) bpv.viewYMin;
        int w = bpv.viewWidth;
        int h = bpv.viewHeight;

        double minDepth = warp.getMinimum();
        double maxDepth = warp.getMaximum();
        double warpMin = warp.getWarpedMinimum();
        double warpMax = warp.getWarpedMaximum();
        double warpDif = warpMax - warpMin;

        // Guards the division that maps warped depth to a y position.
        if (warpDif <= 0) {
            throw new IllegalStateException("warpDif <= 0.0");
        }

        g2.setColor(Color.BLACK);
        for (int x = 0; x < w; x++) {

            /* Bin depth, clamped to the warp range */
            PixelDepthBin pixBin = pixelDepthBins[x];
            double depth = (pixBin == null ? 0 : pixBin.averageDepth());

            if (depth < minDepth)
                depth = minDepth;

            if (depth > maxDepth)
                depth = maxDepth;

            double warpVal = warp.apply(depth);
            // The color map is painted from top to bottom of the track,
            // here we are computing the y value to paint
            // at from the bottom to the top
            int yMin = h - 2 * Y_MARGIN;
            // Converts the warped depth to a y offset measured down from the top margin. For
            // example, with an inner height of 90 a value halfway through the warp range gives 45,
            // and the warp maximum gives 0.
            int yVal = (int) Math.floor(yMin * (1 - (warpVal - warpMin) / warpDif));

            g2.drawLine(xOffset + x, yOffset + Y_MARGIN + yVal, xOffset + x, yOffset + Y_MARGIN + yMin);

        }

        /*
         * Y-AXIS LABELS: create the warp axis labels and render them as y axis labels.
         */
        ArrayList<BAMDepthWarp.AxisLabel> warpAxisLabels = makeWarpAxislabels(bpv.viewHeight, warp);
        YAxisLabel[] yAxisLabels = makeYAxisLabels(g2, bpv, warp, warpAxisLabels);

        /* TOOLTIP: create the readdepth tooltip */
        String medianLabel = null;
        for (BAMDepthWarp.AxisLabel warpAxisLabel : warpAxisLabels) {
            if (warpAxisLabel.isMedian) {
                medianLabel = warpAxisLabel.label;
            }
        }
        ToolTipFunction toolTipFunction = new ToolTipFunction(xOffset, medianLabel, pixelDepthBins);
        return new PaintInfo(yAxisLabels, toolTipFunction);

    }

    static ArrayList<BAMDepthWarp.AxisLabel> makeWarpAxislabels(int viewHeight, BAMDepthWarp warp) {
        // Aims for one label every 20 pixels, kept between 1 and 5. For example, a height of 60
        // gives 3, and a height of 300 gives 15, which is capped to 5.
        int tickSpacingDivisor = (int) Math.round(viewHeight / TARGET_Y_AXIS_LABEL_SPACING);
        if (tickSpacingDivisor < 1) {
            tickSpacingDivisor = 1; /* Do NOT permit < 1 */
        }
        if (tickSpacingDivisor > MAXIMUM_Y_AXIS_LABELS) {
            tickSpacingDivisor = MAXIMUM_Y_AXIS_LABELS;
        }
        return warp.getAxisLabels(tickSpacingDivisor);
    }

    static YAxisLabel[] makeYAxisLabels(Graphics2D g2, View bpv, BAMDepthWarp warp, ArrayList<BAMDepthWarp.AxisLabel> warpAxisLabels) {

        int xOffset = (int) bpv.viewXMin;
        int yOffset = (int) bpv.viewYMin;
        int w = bpv.viewWidth;
        int h = bpv.viewHeight;

        double warpMin = warp.getWarpedMinimum();
        double warpMax = warp.getWarpedMaximum();
        double warpDif = warpMax - warpMin;

        g2.setFont(Y_AXIS_NUMBERS_FONT);
        FontMetrics fm = g2.getFontMetrics();

        ArrayList<YAxisLabel> yAxisLabels = new ArrayList<>(warpAxisLabels.size());

        for (BAMDepthWarp.AxisLabel warpAxisLabel : warpAxisLabels) {

            String label = warpAxisLabel.label;
            int priority = warpAxisLabel.priority;
            double labelWidth = fm.getStringBounds(label, g2).getWidth();

            double depth = warpAxisLabel.value;
            double warpDepth = warp.apply(depth);
            // The color map is painted from top to bottom of the track,
            // here we are computing the line position to paint at from
            // the bottom to the top
            int y = (int) Math.floor((h - 2 * Y_MARGIN) * (1 - (warpDepth - warpMin) / warpDif));
            Color labelColor = warpAxisLabel.labelColor;
            Color lineColor = warpAxisLabel.lineColor;

            // Right-aligns each label 2 pixels left of the track. The extra 4 pixels on labelY
            // lower the text baseline near the grid line.
            float labelX = (float) (xOffset - 2 - labelWidth);
            float labelY = (float) (yOffset + y + Y_MARGIN + 4D);
            double lineBgnX = (double) xOffset;
            double lineEndX = (double) (xOffset + w);
            double lineY = (double) (yOffset + y + Y_MARGIN);

            yAxisLabels.add(new YAxisLabel(Y_AXIS_NUMBERS_FONT, label,priority, labelColor, lineColor, labelX, labelY, lineBgnX,
                    lineEndX, lineY));
        }

        // Minimum vertical distance, in pixels, between two labels.
        int minLabelSpacing = 10;

        // Drops a label that lies within minLabelSpacing of another label with lower priority.
        // After remove(i) the next label shifts into index i and the outer loop's increment skips
        // it, so it is not checked in that pass.
        for (int i = 0; i < yAxisLabels.size(); i++) {
            YAxisLabel iLabel = yAxisLabels.get(i);
            for (int j = 0; j < yAxisLabels.size(); j++) {
                if (i != j) {
                    YAxisLabel jLabel = yAxisLabels.get(j);
                    if (iLabel.priority > jLabel.priority
                            && Math.abs(iLabel.labelY - jLabel.labelY) < minLabelSpacing) {
                        yAxisLabels.remove(i);
                        break;
                    }
                }
            }

        }

        return yAxisLabels.toArray(EMPTY_Y_AXIS_LABEL_ARRAY);
    }

    private static Color paintClosedColorHeat(double normVal) {

        double hue = HUE_SCALE * normVal + HUE_OFFSET;
        return Color.getHSBColor((float) hue, 1.0f, 1.0f);

    }

    private static Color paintClosedColorGray(double normVal) {
        float gray = (float) (1 - normVal);
        return new Color(gray, gray, gray);
    }

    /**
     * Paints each pixel column as one gray shade, white at the warp minimum and black at the
     * maximum. No axis labels are returned.
     */
    static PaintInfo paintClosed(PixelDepthBin[] pixelDepthBins, Graphics2D g2, View bpv, BAMDepthWarp warp) {

        int xOffset = (int) bpv.viewXMin;
        int yOffset = (int) bpv.viewYMin;
        int w = bpv.viewWidth;
        int h = bpv.viewHeight;

        double minDepth = warp.getMinimum(); //the depth range of this painting
        double maxDepth = warp.getMaximum();
        // Uses the warp applied to the depth range here, unlike paintOpen, which reads the warp's
        // own warped bounds.
        double warpMin = warp.apply(minDepth);
        double warpMax = warp.apply(maxDepth);
        double warpDif = warpMax - warpMin;

        if (warpDif <= 0) {
            throw new IllegalStateException("warpDif <= 0.0");
        }

        for (int x = 0; x < w; x++) {

            /* Bin depth, clamped to the warp range */
            PixelDepthBin pixBin = pixelDepthBins[x];
            double depth = (pixBin == null ? 0 : pixBin.averageDepth());

            if (depth < minDepth)
                depth = minDepth;

            if (depth > maxDepth)
                depth = maxDepth;

            double warpVal = warp.apply(depth);
            double normVal = (warpVal - warpMin) / warpDif;
            /* TODO: leave option to swap color functions */
            g2.setColor(paintClosedColorGray(normVal));
            g2.drawLine(xOffset + x, yOffset, xOffset + x, yOffset + h);

        }

        /* TOOLTIP: create the readdepth tooltip */
        String medianLabel = null;
        for (BAMDepthWarp.AxisLabel warpLabel : warp.getAxisLabels()) {
            if (warpLabel.isMedian) {
                medianLabel = warpLabel.label;
            }
        }
        ToolTipFunction toolTipFunction = new ToolTipFunction(xOffset, medianLabel, pixelDepthBins);
        return new PaintInfo(EMPTY_Y_AXIS_LABEL_ARRAY, toolTipFunction);

    }

    /**
     * Builds the tooltip text with the read depth of the bin under the mouse and
     * the median read depth.
     */
    private static class ToolTipFunction implements Fun<ContinuousMouseEvent, String> {

        private final int xOffset;

        private final String medianLabel;

        private final PixelDepthBin[] pixelDepthBins;

        ToolTipFunction(int xOffset, String medianLabel, PixelDepthBin[] pixelDepthBins) {
            this.xOffset = xOffset;
            this.medianLabel = medianLabel;
            this.pixelDepthBins = pixelDepthBins;
        }

        @Override
        public String eval(ContinuousMouseEvent e) {
            /*
             * determine the x-value and report the mouse-over-er depth
             */
            StringBuilder sb = new StringBuilder(64);
            int x = e.screenX() - xOffset; //track relative x position
            // Positions outside the bins give no tooltip. Inside, the html wrapper is opened only
            // by the bin line, so the median-only text is plain text and a bin line with no median
            // is left without the closing tag.
            if (x >= 0 && x < pixelDepthBins.length) {
                PixelDepthBin pixelDepthBin = pixelDepthBins[x];
                if (pixelDepthBin != null)
                    sb.append(String.format("<html>Bin read depth: %.3f", pixelDepthBin.averageDepth()));
                if (medianLabel != null) {
                    if (sb.length() > 0) {
                        sb.append("<br>");
                        sb.append("Median read depth: ");
                        sb.append(medianLabel);
                        sb.append("</html>");
                    } else {
                        sb.append("Median read depth: ");
                        sb.append(medianLabel);
                    }
                }
            }
            return sb.length() == 0 ? null : sb.toString();
        }

    }

}
