package legacy.bd.ui.continuous;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A numeric x axis along the bottom (or top) of the plot, ticks at least minTickSpacing pixels
 * apart. Where the inset on that side is too narrow for ticks and labels, they are drawn inside
 * the plot edge instead.
 */
public class BasicXAxisBorder extends AxisBorder
{
    private final double minTickSpacing;
    private final boolean top;
    private final boolean labels;
    /** Tick labels are value / divisor; unit is written at the right end of the axis. */
    private final double divisor;
    private final String unit;

    public BasicXAxisBorder(View view, java.awt.Insets insets, double minTickSpacing, boolean top, boolean labels)
    {
        this(view, insets, minTickSpacing, top, labels, 1, "");
    }

    BasicXAxisBorder(View view, java.awt.Insets insets, double minTickSpacing, boolean top, boolean labels,
                     double divisor, String unit)
    {
        super(view, insets);
        this.minTickSpacing = minTickSpacing;
        this.top = top;
        this.labels = labels;
        this.divisor = divisor;
        this.unit = unit;
    }

    @Override
    protected void paintAxis(Graphics2D g, View view)
    {
        Rectangle d = view.displayRect();
        Rectangle2D global = view.globalRect();
        AffineTransform t = view.global2display();
        FontMetrics fm = g.getFontMetrics();
        int room = top ? insets.top : insets.bottom;
        // Outside the plot when the inset has room for tick and label, else inside it.
        boolean outside = room >= TICK_LENGTH + fm.getHeight();
        // A bottom axis sits on the last pixel row inside the display rectangle.
        int axisY = top ? d.y : d.y + d.height - 1;
        // Ticks and labels point away from the plot when outside and into it when inside. A bottom
        // axis outside draws downwards; a top axis outside draws upwards.
        int dir = (top == outside) ? -1 : 1; // -1 draws upwards from the axis line
        if (paintLines)
            g.drawLine(d.x, axisY, d.x + d.width, axisY);
        // The global rectangle may have negative width when the view runs right to left, so the
        // ends are ordered.
        double lo = Math.min(global.getX(), global.getMaxX()), hi = Math.max(global.getX(), global.getMaxX());
        double step = 0;
        int lastLabelEnd = Integer.MIN_VALUE;
        // Ticks are chosen in divided units with the scale multiplied by divisor, so pixel spacing
        // is unchanged. At 1e-5 pixels per base and divisor 1e6, one Mb is 10 pixels.
        for (double v : ticks(lo / divisor, hi / divisor, t.getScaleX() * divisor, minTickSpacing))
        {
            // The same step that ticks() chose, worked out once and only if there is at least one
            // tick. It fixes the label decimals.
            if (step == 0)
                step = step(minTickSpacing / Math.abs(t.getScaleX() * divisor));
            int px = (int) Math.round(t.getScaleX() * v * divisor + t.getTranslateX());
            if (paintLines)
                g.drawLine(px, axisY, px, axisY + dir * TICK_LENGTH);
            if (labels)
            {
                String s = format(v, step);
                int w = fm.stringWidth(s);
                int lx = px - w / 2;
                // An overlapping label is dropped but its tick is still drawn. Drawn labels keep a
                // 4-pixel gap.
                if (lx <= lastLabelEnd)
                    continue;
                int ly = dir < 0 ? axisY - TICK_LENGTH - fm.getDescent() : axisY + TICK_LENGTH + fm.getAscent();
                g.drawString(s, lx, ly);
                lastLabelEnd = lx + w + 4;
            }
        }
        if (labels && !unit.isEmpty())
        {
            int ly = dir < 0 ? axisY - TICK_LENGTH - fm.getDescent() : axisY + TICK_LENGTH + fm.getAscent();
            int ux = d.x + d.width + 3;
            // The unit goes 3 pixels past the plot's right end and is left out if the last label
            // reaches that far.
            if (ux > lastLabelEnd)
                g.drawString(unit, ux, ly);
        }
    }
}
