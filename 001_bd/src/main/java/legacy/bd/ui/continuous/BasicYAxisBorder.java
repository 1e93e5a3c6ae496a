/*
 * Paints a vertical numeric axis beside the view's display rectangle. It draws an optional axis
 * line, a tick at each value that ticks(...) yields between the lower and upper global y, and,
 * when labels is set, each value's text beside its tick. Values become pixel rows through the
 * view's global-to-display transform.
 */
package legacy.bd.ui.continuous;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A numeric y axis along the left (or right) edge of the plot, ticks at least minTickSpacing
 * pixels apart, labelled when labels is set.
 */
public class BasicYAxisBorder extends AxisBorder
{
    private final double minTickSpacing;
    private final boolean right;
    private final boolean labels;

    public BasicYAxisBorder(View view, Insets insets, double minTickSpacing, boolean right, boolean labels)
    {
        super(view, insets);
        this.minTickSpacing = minTickSpacing;
        this.right = right;
        this.labels = labels;
    }

    @Override
    protected void paintAxis(Graphics2D g, View view)
    {
        Rectangle d = view.displayRect();
        Rectangle2D global = view.globalRect();
        AffineTransform t = view.global2display();
        FontMetrics fm = g.getFontMetrics();
        // The axis sits one pixel left of the display rectangle, or on the first column past its
        // right edge, so it does not overdraw the plot; dir makes ticks point outward.
        int axisX = right ? d.x + d.width : d.x - 1;
        int dir = right ? 1 : -1;
        if (paintLines)
            g.drawLine(axisX, d.y, axisX, d.y + d.height);
        double y1 = global.getY(), y2 = global.getY() + global.getHeight();
        // Ordering the ends gives lo <= hi even when the global rectangle has a negative height.
        double lo = Math.min(y1, y2), hi = Math.max(y1, y2);
        // Pixels divided by pixels per global unit give the minimum spacing in global units; e.g.
        // 20 px at a y scale of -4 gives 5.
        double step = step(minTickSpacing / Math.abs(t.getScaleY()));
        for (double v : ticks(lo, hi, t.getScaleY(), minTickSpacing))
        {
            // E.g. a scale of -4, a translation of 400 and a value of 5 give row 380.
            int py = (int) Math.round(t.getScaleY() * v + t.getTranslateY());
            if (paintLines)
                g.drawLine(axisX, py, axisX + dir * TICK_LENGTH, py);
            if (labels)
            {
                String s = format(v, step);
                int w = fm.stringWidth(s);
                // Right-hand labels start two pixels past the tick end, and left-hand ones end
                // there, so the text width is subtracted.
                int lx = right ? axisX + TICK_LENGTH + 2 : axisX - TICK_LENGTH - 2 - w;
                // Half the ascent below the tick row roughly centres the text on the tick.
                g.drawString(s, lx, py + fm.getAscent() / 2 - 1);
            }
        }
    }
}
