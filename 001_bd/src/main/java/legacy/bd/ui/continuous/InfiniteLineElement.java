package legacy.bd.ui.continuous;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

/**
 * The straight line through two global points, drawn right across the view (a base line, an axis,
 * a centromere mark). It has no extent of its own.
 */
public class InfiniteLineElement extends ViewElementAdapter<Void>
{
    /** Dashes of 5 pixels with gaps of 5. */
    public static final Stroke DASH_STROKE_5_5 =
            new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {5f, 5f}, 0f);
    /** Dots, 1 pixel on and 3 off. */
    private static final Stroke DOT_STROKE =
            new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {1f, 3f}, 0f);

    /** Line styles of the style argument. */
    public static final int SOLID = 0;
    public static final int DOTTED = 1;
    public static final int DASHED = 2;

    private final double x1, y1, x2, y2;
    private final Color color;
    private final Stroke stroke;

    public InfiniteLineElement(double x1, double y1, double x2, double y2, Color color)
    {
        this(x1, y1, x2, y2, color, SOLID);
    }

    /** style is SOLID, DOTTED or DASHED (5-5). */
    public InfiniteLineElement(double x1, double y1, double x2, double y2, Color color, int style)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color = color;
        // Any style value other than DASHED or DOTTED, unknown ones included, gives a solid
        // one-pixel line.
        this.stroke = style == DASHED ? DASH_STROKE_5_5 : style == DOTTED ? DOT_STROKE : new BasicStroke(1f);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // The two points are mapped to pixels first, so the line is extended to the view's pixel
        // edges whatever the zoom.
        Point2D p1 = global2view.transform(new Point2D.Double(x1, y1), null);
        Point2D p2 = global2view.transform(new Point2D.Double(x2, y2), null);
        double dx = p2.getX() - p1.getX();
        double dy = p2.getY() - p1.getY();
        Line2D line;
        // The axis is picked in pixels, so the slope used below never exceeds 1 in magnitude and
        // the far end stays near the view.
        if (Math.abs(dx) >= Math.abs(dy))
        {
            // Mostly horizontal: extend to the left and right edges of the view.
            double slope = dy / dx;
            double left = viewRegion.getMinX(), right = viewRegion.getMaxX();
            // Example: p1 (10, 20), p2 (30, 30), slope 0.5, view x from 0 to 100: the line runs
            // from (0, 15) to (100, 65).
            line = new Line2D.Double(left, p1.getY() + (left - p1.getX()) * slope,
                    right, p1.getY() + (right - p1.getX()) * slope);
        }
        else
        {
            // Mostly vertical: extend to the top and bottom edges.
            double slope = dx / dy;
            double top = viewRegion.getMinY(), bottom = viewRegion.getMaxY();
            line = new Line2D.Double(p1.getX() + (top - p1.getY()) * slope, top,
                    p1.getX() + (bottom - p1.getY()) * slope, bottom);
        }
        // Only the stroke is put back; the colour stays as set here.
        Stroke old = g.getStroke();
        g.setColor(color);
        g.setStroke(stroke);
        g.draw(line);
        g.setStroke(old);
    }
}
