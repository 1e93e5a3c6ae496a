package legacy.bd.ui.continuous;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Names written at global x positions (the bands of a chromosome, say) along the bottom of the
 * plot, each centred on its position and left out where it would run into the previous one, with
 * thin vertical lines at the mark positions. The positions are mapped through the view of the
 * ViewerPanel the border is set on.
 */
public class LabeledYAxisBorder extends AxisBorder
{
    private final String[] names;
    private final double[] positions;
    private final double[] marks;

    public LabeledYAxisBorder(Insets insets, String[] names, double[] positions, double[] marks)
    {
        super(null, insets);
        this.names = names;
        this.positions = positions;
        this.marks = marks;
    }

    @Override
    protected void paintAxis(Graphics2D g, View view)
    {
        Rectangle d = view.displayRect();
        AffineTransform t = view.global2display();
        FontMetrics fm = g.getFontMetrics();
        // Drawing is limited to the display's x span, from the top of the panel down through the
        // bottom inset.
        g.clipRect(d.x, 0, d.width, d.y + d.height + insets.bottom);
        for (double m : marks)
        {
            // Only the x scale and translation are used, so the transform is taken to have no
            // shear or rotation.
            int px = (int) Math.round(t.getScaleX() * m + t.getTranslateX());
            g.drawLine(px, d.y, px, d.y + d.height);
        }
        int baseline = d.y + d.height - fm.getDescent();
        int lastEnd = Integer.MIN_VALUE;
        // names and positions are read in step, so positions must be at least as long as names.
        for (int i = 0; i < names.length; i++)
        {
            int w = fm.stringWidth(names[i]);
            int px = (int) Math.round(t.getScaleX() * positions[i] + t.getTranslateX());
            int lx = px - w / 2;
            // The overlap test looks only at the last label drawn, plus its 3-pixel gap; a label
            // centred outside the display is skipped too.
            if (lx <= lastEnd || px < d.x || px > d.x + d.width)
                continue;
            g.drawString(names[i], lx, baseline);
            lastEnd = lx + w + 3;
        }
    }
}
