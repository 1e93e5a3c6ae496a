/*
 * Builds the outline icons of the mouse tools from java.awt shapes in a 14-by-14 area, each
 * wrapped in a ShapeIcon with a null fill colour and one pixel of padding on each side. Most icons
 * go through outline, which gives every shape the same round-capped, round-joined stroke; the
 * arrow shapes come from doubleArrow.
 */
package legacy.bd.ui.continuous.tool;

import bd.uiutil.ShapeIcon;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * The 16-pixel line-drawn icons of the mouse tools.
 */
final class ToolIcons
{
    private ToolIcons() {}

    private static Icon outline(float width, Shape... shapes)
    {
        ShapeIcon icon = new ShapeIcon(shapes);
        icon.setFillColor(null);
        // Round caps and joins keep the short strokes and the arrow tips from ending in hard
        // corners.
        icon.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        icon.setPadding(1, 1);
        return icon;
    }

    /** A double-headed arrow from (x1, y1) to (x2, y2), heads 3 pixels long. */
    private static Shape doubleArrow(double x1, double y1, double x2, double y2)
    {
        Path2D p = new Path2D.Double();
        // The unit vector (ux, uy) along the shaft places both heads; equal end points make len
        // zero and the head points NaN.
        double len = Math.hypot(x2 - x1, y2 - y1);
        double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        // Each head point lies 3 along the shaft plus 3 to one side; for doubleArrow(0, 7, 14, 7),
        // where ux is 1 and uy 0, the left head runs (3, 10) to (0, 7) to (3, 4).
        p.moveTo(x1 + 3 * ux - 3 * uy, y1 + 3 * uy + 3 * ux);
        p.lineTo(x1, y1);
        p.lineTo(x1 + 3 * ux + 3 * uy, y1 + 3 * uy - 3 * ux);
        p.moveTo(x2 - 3 * ux - 3 * uy, y2 - 3 * uy + 3 * ux);
        p.lineTo(x2, y2);
        p.lineTo(x2 - 3 * ux + 3 * uy, y2 - 3 * uy - 3 * ux);
        return p;
    }

    /** A magnifying glass. */
    static Icon magnifier()
    {
        return outline(1.5f, new Ellipse2D.Double(0, 0, 10, 10), new Line2D.Double(9, 9, 14, 14));
    }

    /** A magnifying glass over a horizontal double arrow. */
    static Icon horizontalMagnifier()
    {
        return outline(1.2f, new Ellipse2D.Double(3, 0, 8, 8), new Line2D.Double(10, 7, 13, 10),
                doubleArrow(0, 13, 14, 13));
    }

    /** Cross hairs in a circle. */
    static Icon crossHairs()
    {
        return outline(1.2f, new Ellipse2D.Double(2, 2, 10, 10), new Line2D.Double(7, 0, 7, 14),
                new Line2D.Double(0, 7, 14, 7));
    }

    /** Arrows in all four directions. */
    static Icon fourWayArrows()
    {
        return outline(1.2f, doubleArrow(0, 7, 14, 7), doubleArrow(7, 0, 7, 14));
    }

    /** A rectangle of short dashes. */
    static Icon dashedRectangle()
    {
        // Built directly, not through outline, because the dashes need butt caps: round caps would
        // stretch each 2-pixel dash by 0.6 at both ends and nearly close the 2-pixel gaps.
        ShapeIcon icon = new ShapeIcon(new Rectangle2D.Double(0, 2, 14, 10));
        icon.setFillColor(null);
        icon.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {2f, 2f}, 0f));
        icon.setPadding(1, 1);
        return icon;
    }
}
