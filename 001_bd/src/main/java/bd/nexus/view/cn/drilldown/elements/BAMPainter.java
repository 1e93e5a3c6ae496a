package bd.nexus.view.cn.drilldown.elements;

import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintStream;

import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

abstract class BAMPainter {

    private static final int CLOSED_HEIGHT = 24;
    private static final int OPEN_HEIGHT = 100;

    static final YAxisLabel[] EMPTY_Y_AXIS_LABEL_ARRAY = new YAxisLabel[0];
    static final BAMPainter.PaintInfo EMPTY_PAINT_INFO =
            new BAMPainter.PaintInfo(EMPTY_Y_AXIS_LABEL_ARRAY, null);

    /** Information returned from painting the BAM information. */
    static class PaintInfo {

        /** The labels and line colors to be drawn on the y axis. */
        final YAxisLabel[] yAxisLabels;

        /** Produces the tool tip text for a mouse event; may be {@code null}. */
        final Fun<ContinuousMouseEvent, String> toolTipFun;

        PaintInfo(YAxisLabel[] yAxisLabels,
                Fun<ContinuousMouseEvent, String> toolTipFun) {
            this.yAxisLabels = yAxisLabels;
            this.toolTipFun = toolTipFun;
        }
    }

    /**
     * Information about the view region that is useful for painting coverage elements
     * that belong to the view region.
     */
    static class View {

        /** Width of left margin, left of which no BAM elements will be drawn. */
        static final double LEFT_MARGIN = 55;

        /** Width of right margin, right of which no BAM elements will be drawn. */
        static final double RIGHT_MARGIN = 10;

        /** X-minimum view coordinate (pixels). */
        final double viewXMin;

        /** X-maximum view coordinate (pixels). */
        final double viewXMax;

        /** Y-minimum view coordinate (pixels). */
        final double viewYMin;

        /** Y-maximum view coordinate (pixels). */
        final double viewYMax;

        /** Width of the view region (pixels). */
        final int viewWidth;

        /** Height of the view region (pixels). */
        final int viewHeight;

        /** Chromosome left coordinate (nucleotides). Can be fractional. */
        final double chromLeft;

        /** Chromosome right coordinate (nucleotides). Can be fractional. */
        final double chromRight;

        /** Ratio of chromosome nucleotides per pixel, using maximum pixel width. */
        final double nucPerPix;

        /** Ratio of pixels per chromosome nucleotides, using maximum pixel width. */
        final double pixPerNuc;

        /** Identity of the chromosome. */
        protected final int chromIndex;

        /** Left integer chromosome coordinate that is currently visible. */
        final int chromStart;

        /** Right integer chromosome coordinate that is currently visible. */
        final int chromEnd;

        /**
         * The X coordinate (pixels) of the chromosome start, counted from
         * the left edge of the view region. Can be negative.
         */
        final double viewXOrigin;

        /**
         * Constructs an instance of this class.
         * @param chromIndex the identity of the chromosome.
         * @param stv the view supplying the global and display regions.
         */
        View(int chromIndex, SettableView stv) {
            Rectangle displayRect = stv.displayRect();
            Rectangle2D globalRect = stv.globalRect();
            this.viewXMin = displayRect.getMinX();
            this.viewXMax = displayRect.getMaxX();
            this.viewYMin = displayRect.getMinY();
            this.viewYMax = displayRect.getMaxY();
            this.viewWidth = displayRect.width;
            this.viewHeight = displayRect.height;
            this.chromLeft = globalRect.getMinX();
            this.chromRight = globalRect.getMaxX();
            // nucPerPix and pixPerNuc are reciprocals; zero width or zero chromosome span yields
            // infinity or NaN, which callers are expected to rule out with isValid first.
            this.nucPerPix = (chromRight - chromLeft) / (viewXMax - viewXMin);
            this.pixPerNuc = (viewXMax - viewXMin) / (chromRight - chromLeft);
            this.chromIndex = chromIndex;
            // Rounding snaps the visible span to whole nucleotides, e.g. chromLeft 100.4 gives
            // chromStart 100.
            this.chromStart = (int) Math.round(chromLeft);
            this.chromEnd = (int) Math.round(chromRight);
            // Pixel offset of the rounded start from the fractional left edge, e.g. (100 - 100.4)
            // * 2 pixels per nucleotide = -0.8.
            this.viewXOrigin = (chromStart - chromLeft) * pixPerNuc;
        }

        protected void print(PrintStream out) {
            out.println("viewXMin: " + viewXMin);
            out.println("viewXMax: " + viewXMax);
            out.println("viewYMin: " + viewYMin);
            out.println("viewYMax: " + viewYMax);
            out.println("viewWidth: " + viewWidth);
            out.println("viewHeight: " + viewHeight);
            out.println("chromLeft: " + chromLeft);
            out.println("chromRight: " + chromRight);
            out.println("chromIndex: " + chromIndex);
            out.println("chromStart: " + chromStart);
            out.println("chromEnd: " + chromEnd);
            out.println("nucleotidesPerPixel: " + nucPerPix);
        }

        /**
         * Does the parameter contain mapping information for a valid chromosome region?
         * @param global2view the calculated mapping from global to view coordinates.
         * @return true if the parameter contains valid mapping information.
         */
        static boolean isValid(AffineTransform global2view) {
            // A positive X scale means the global span maps forward onto the view; the translate
            // check rejects mappings whose origin lies at or right of the first pixel.
            return global2view.getScaleX() > 0    // approximates chromRight > chromLeft
                    && global2view.getTranslateX() < 1;
        }

        /**
         * Is it possible to fit an interval in the display region?
         * @param viewRegion the region available for painting.
         * @return true if the width left between the margins is positive.
         */
        static boolean isValid(Rectangle viewRegion) {
            // Only the width between both margins, 65 pixels in all, counts; a 65-pixel region is
            // rejected.
            double displayXDif = viewRegion.getWidth() - LEFT_MARGIN - RIGHT_MARGIN;
            return displayXDif > 0;
        }
    }

    /**
     * isOpen is accepted for a uniform signature but does not affect placement; the message is
     * centred horizontally and drawn just below the top.
     */
    static void drawMessage(Graphics2D g, BAMPainter.View bpv, boolean isOpen, String msg) {
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        Font font = UIResources.getTrackFontPref();
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        Rectangle2D msgBounds = fm.getStringBounds(msg, g);
        double msgWidth = msgBounds.getWidth();
        double msgHeight = msgBounds.getHeight();
        // Centres the text between viewXMin and viewXMax; a message wider than the view starts
        // left of viewXMin.
        double x = (bpv.viewXMin + bpv.viewXMax - msgWidth) / 2;
        // drawString takes the baseline, so adding the text height keeps the message inside the
        // top edge with a 2-pixel gap.
        double y = msgHeight + 2;
        g.setColor(Color.BLACK);
        g.drawString(msg, (float) x, (float) y);
    }

    /**
     * The height depends only on isOpen; subclasses may override to use the view.
     */
    int calcPreferredHeight(BAMPainter.View bpv, boolean isOpen) {
        return isOpen ? OPEN_HEIGHT : CLOSED_HEIGHT;
    }

    abstract BAMPainter.PaintInfo paint(Graphics2D g, BAMPainter.View bpv, boolean isOpen, boolean isPrinting);

    /** Describes a label string and the X and Y coordinates at which it should be drawn. */
    static class YAxisLabel {
        final Font font;
        final String label;
        final int priority;
        final Color labelColor;
        final Color lineColor;
        final float labelX;
        final float labelY;
        final double lineBgnX;
        final double lineEndX;
        final double lineY;

        YAxisLabel(
                Font font,
                String label,
                int priority,
                Color labelColor,
                Color lineColor,
                float labelX,
                float labelY,
                double lineBgnX,
                double lineEndX,
                double lineY) {
            this.font = font;
            this.label = label;
            this.priority = priority;
            this.labelColor = labelColor;
            this.lineColor = lineColor;
            this.labelX = labelX;
            this.labelY = labelY;
            this.lineBgnX = lineBgnX;
            this.lineEndX = lineEndX;
            this.lineY = lineY;
        }

        /** Draws the label, if any, and the horizontal line on the {@code Graphics} object. */
        protected void paint(Component c, Graphics g, int x, int y, int width, int height) {
            Graphics2D g2 = (Graphics2D) g;
            // An empty label draws only the line; label must not be null.
            if(!label.isEmpty()) {
                g2.setFont(font);
                g2.setColor(labelColor);
                // Stored coordinates are relative, so the component offset is added at paint time.
                g2.drawString(label, labelX + x, labelY + y);
            }
            double xBgn = lineBgnX + x;
            double xEnd = lineEndX + x;
            double yCen = lineY + y;
            Line2D.Double line = new Line2D.Double(xBgn, yCen, xEnd, yCen);
            g2.setColor(lineColor);
            g2.draw(line);
        }
    }

}
