package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The line segment between two global points, drawn with the given colour and stroke (in pixels).
 */
public class BoundedLineElement extends ViewElementAdapter<Void>
{
    private final Line2D line;
    private final Color color;
    private final Stroke stroke;

    public BoundedLineElement(double x1, double y1, double x2, double y2, Color color, Stroke stroke)
    {
        this.line = new Line2D.Double(x1, y1, x2, y2);
        this.color = color;
        this.stroke = stroke;
    }

    @Override
    public Rectangle2D boundingBox()
    {
        return line.getBounds2D();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        Stroke old = g.getStroke();
        g.setColor(color);
        g.setStroke(stroke);
        g.draw(global2view.createTransformedShape(line));
        g.setStroke(old);
    }
}
