package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * The line segment between two global points, drawn with a colour and a stroke (in pixels). A
 * colour given as ColorRef is looked up at each paint, and nothing is drawn while it is hidden.
 */
public class BoundedLineElement extends ViewElementAdapter<Void>
{
    private final Line2D line;
    private final ColorRef color;
    private final Stroke stroke;

    public BoundedLineElement(double x1, double y1, double x2, double y2, Color color, Stroke stroke)
    {
        // A fixed colour never hides the line.
        this(x1, y1, x2, y2, constant(color), stroke);
    }

    /** A solid line width pixels wide. */
    public BoundedLineElement(double x1, double y1, double x2, double y2, Color color, float width)
    {
        // The width is in pixels because the segment is transformed before it is stroked.
        this(x1, y1, x2, y2, constant(color), new BasicStroke(width));
    }

    /** A solid line width pixels wide in the referenced colour. */
    public BoundedLineElement(double x1, double y1, double x2, double y2, ColorRef color, float width)
    {
        this(x1, y1, x2, y2, color, new BasicStroke(width));
    }

    private BoundedLineElement(double x1, double y1, double x2, double y2, ColorRef color, Stroke stroke)
    {
        this.line = new Line2D.Double(x1, y1, x2, y2);
        this.color = color;
        this.stroke = stroke;
    }

    private static ColorRef constant(final Color c)
    {
        return new ColorRef()
        {
            @Override
            public Color getColor()
            {
                return c;
            }
        };
    }

    @Override
    public Rectangle2D boundingBox()
    {
        // The segment's own extent in global units; the stroke width is not included.
        return line.getBounds2D();
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // While the referenced colour is hidden, nothing is drawn.
        if (!color.isVisible())
            return;
        // The stroke is put back for elements painted later. The colour is left as set.
        Stroke old = g.getStroke();
        g.setColor(color.getColor());
        g.setStroke(stroke);
        // The shape is transformed rather than g, so zooming moves the ends but never changes the
        // line width.
        g.draw(global2view.createTransformedShape(line));
        g.setStroke(old);
    }
}
