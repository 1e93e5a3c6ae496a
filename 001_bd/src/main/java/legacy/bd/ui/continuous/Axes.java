package legacy.bd.ui.continuous;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.border.Border;

/**
 * Ready-made axis borders for plots: an x axis along the bottom and a y axis along the left edge.
 */
public class Axes
{
    /** Numeric x and y axes, ticks at least xSpacing and ySpacing pixels apart. */
    public static Border xyBorder(View view, Insets insets, double xSpacing, double ySpacing)
    {
        // Both axes get the same insets as the Pair, so the space reserved on every side is shared
        // by the two.
        return new Pair(insets,
                new BasicXAxisBorder(view, insets, xSpacing, false, true),
                new BasicYAxisBorder(view, insets, ySpacing, false, true));
    }

    /** An x axis of genome positions in Mb and a numeric y axis. */
    public static Border megaXStandardYBorder(View view, Insets insets, double xSpacing, double ySpacing)
    {
        // Positions are divided by 1e6 for the labels, so 2,500,000 is labelled 2.5, with "Mb"
        // after the right end of the axis.
        return new Pair(insets,
                new BasicXAxisBorder(view, insets, xSpacing, false, true, 1e6, "Mb"),
                new BasicYAxisBorder(view, insets, ySpacing, false, true));
    }

    /**
     * An x axis of named stretches (chromosomes): lines at the boundaries, each label centred at
     * its position; and a numeric y axis.
     */
    public static Border labeledXStandardYBorder(View view, Insets insets, String[] labels, double[] labelPositions,
                                                 double[] boundaries, double ySpacing)
    {
        return new Pair(insets,
                new LabeledXAxis(view, insets, labels, labelPositions, boundaries),
                new BasicYAxisBorder(view, insets, ySpacing, false, true));
    }

    /** Two axes painted as one border. */
    private static class Pair implements Border
    {
        private final Insets insets;
        private final Border first;
        private final Border second;

        Pair(Insets insets, Border first, Border second)
        {
            // Copied here, and again in getBorderInsets, so changing the caller's Insets or the
            // returned one never alters this border.
            this.insets = (Insets) insets.clone();
            this.first = first;
            this.second = second;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            // The second axis is painted after the first and lies on top where they overlap.
            first.paintBorder(c, g, x, y, width, height);
            second.paintBorder(c, g, x, y, width, height);
        }

        @Override
        public Insets getBorderInsets(Component c)
        {
            return (Insets) insets.clone();
        }

        @Override
        public boolean isBorderOpaque()
        {
            // Only lines and text are drawn, so the area behind the border stays visible.
            return false;
        }
    }

    /** An x axis of named stretches below the plot. */
    private static class LabeledXAxis extends AxisBorder
    {
        private final String[] labels;
        private final double[] positions;
        private final double[] boundaries;

        LabeledXAxis(View view, Insets insets, String[] labels, double[] positions, double[] boundaries)
        {
            super(view, insets);
            this.labels = labels;
            this.positions = positions;
            this.boundaries = boundaries;
        }

        @Override
        protected void paintAxis(Graphics2D g, View view)
        {
            Rectangle d = view.displayRect();
            AffineTransform t = view.global2display();
            FontMetrics fm = g.getFontMetrics();
            int axisY = d.y + d.height;
            // Labels and lines are cut at the plot's left and right edges, with one extra pixel so
            // a line on the right edge still shows. Downwards they may extend into the bottom
            // inset.
            g.clipRect(d.x, 0, d.width + 1, axisY + insets.bottom);
            g.drawLine(d.x, axisY, d.x + d.width, axisY);
            for (double b : boundaries)
            {
                // Only the x scale and translation of t are used, so a boundary at b lands at
                // scaleX * b + translateX: with scale 1e-6 and translation 50, b = 3e6 gives pixel
                // 53.
                int px = (int) Math.round(t.getScaleX() * b + t.getTranslateX());
                g.drawLine(px, axisY, px, axisY + TICK_LENGTH);
            }
            // Labels are placed in array order. One that would start at or before the end of the
            // last drawn label (plus a 2-pixel gap) is dropped, so earlier labels take precedence.
            // positions must be at least as long as labels.
            int lastEnd = Integer.MIN_VALUE;
            for (int i = 0; i < labels.length; i++)
            {
                int w = fm.stringWidth(labels[i]);
                int px = (int) Math.round(t.getScaleX() * positions[i] + t.getTranslateX());
                int lx = px - w / 2;
                // An empty label is skipped without moving lastEnd, so it never blocks its
                // neighbours.
                if (labels[i].isEmpty() || lx <= lastEnd)
                    continue;
                g.drawString(labels[i], lx, axisY + TICK_LENGTH + fm.getAscent());
                lastEnd = lx + w + 2;
            }
        }
    }
}
