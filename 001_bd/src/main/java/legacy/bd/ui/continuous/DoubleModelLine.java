/*
 * Draws a horizontal line across the view region, or a vertical line from top to bottom, at the
 * model's value times factor. A model change only triggers a broadcast, and paint reads the value
 * afresh each time, so the line follows the model without keeping a copy of the value.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;

/**
 * A line across the view at the model's value times factor (a horizontal line at that y, or a
 * vertical one at that x); it moves when the model changes.
 */
public class DoubleModelLine extends ViewElementAdapter<Void>
{
    private final DoubleModel model;
    private final Color color;
    private final boolean horizontal;
    private final double factor;

    public DoubleModelLine(DoubleModel model, Color color, boolean horizontal, double factor)
    {
        this.model = model;
        this.color = color;
        this.horizontal = horizontal;
        this.factor = factor;
        model.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // False marks the bounding box as unchanged, since only the line's position moves.
                broadcast(false);
            }
        });
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // E.g. a value of 0.3 with factor 100 gives global 30.
        double value = model.getValue() * factor;
        // The value goes into both coordinates, so one transform yields the row for a horizontal
        // line and the column for a vertical one; the other coordinate is ignored.
        Point2D p = global2view.transform(new Point2D.Double(value, value), null);
        g.setColor(color);
        // The line's length comes from viewRegion, not the global range.
        if (horizontal)
            g.draw(new Line2D.Double(viewRegion.getMinX(), p.getY(), viewRegion.getMaxX(), p.getY()));
        else
            g.draw(new Line2D.Double(p.getX(), viewRegion.getMinY(), p.getX(), viewRegion.getMaxY()));
    }
}
