package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * A scatter plot of probes: each is a spot at its (x, y) with a horizontal leg over its extent
 * when that is wider than the spot. Subclasses hand over the points, already mapped to pixels,
 * through Info. Points off the view are dropped, or drawn at the edge along the axes where
 * showPointsOutside is set.
 */
public abstract class AbstractScatterElement extends ViewElementAdapter<Void>
{
    /** The probes of one paint, in pixel coordinates. */
    public interface Info
    {
        int size();

        double getX(int ind);

        double getStartX(int ind);

        double getEndX(int ind);

        double getY(int ind);

        Color getColor(int ind);

        /** Whether the probe has a colour of its own that stands out (it is drawn with a ring). */
        boolean isColorCoded(int ind);
    }

    private final boolean showPointsOutsideX;
    private final boolean showPointsOutsideY;
    private final double spotRadius;

    /** Global positions of the left and right ends of the view region during the current paint. */
    protected Point2D visibleModelPoint1 = new Point2D.Double();
    protected Point2D visibleModelPoint2 = new Point2D.Double();

    protected AbstractScatterElement(boolean showPointsOutsideX, boolean showPointsOutsideY, double spotRadius)
    {
        this.showPointsOutsideX = showPointsOutsideX;
        this.showPointsOutsideY = showPointsOutsideY;
        this.spotRadius = spotRadius;
    }

    /** The probes to draw through view (global to pixels). */
    protected abstract Info getData(AffineTransform view);

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        try
        {
            AffineTransform inverse = global2view.createInverse();
            Point2D left = inverse.transform(new Point2D.Double(viewRegion.getMinX(), viewRegion.getMinY()), null);
            Point2D right = inverse.transform(new Point2D.Double(viewRegion.getMaxX(), viewRegion.getMaxY()), null);
            // Point 1 is the lower global x, whichever way the view runs.
            if (left.getX() <= right.getX())
            {
                visibleModelPoint1 = left;
                visibleModelPoint2 = right;
            }
            else
            {
                visibleModelPoint1 = right;
                visibleModelPoint2 = left;
            }
        }
        catch (NoninvertibleTransformException e)
        {
            return; // an empty view shows nothing
        }
        Info info = getData(global2view);
        // The spot's half-size is never below one pixel: a spotRadius of 0.4 rounds to 0 and is
        // raised to 1, and 2.6 becomes 3.
        int r = (int) Math.max(1, Math.round(spotRadius));
        double minX = viewRegion.getMinX(), maxX = viewRegion.getMaxX();
        double minY = viewRegion.getMinY(), maxY = viewRegion.getMaxY();
        // Holds the colour last set on g, so runs of probes with the same colour skip setColor. It
        // starts as null so the first drawn probe always sets its colour.
        Color current = null;
        int n = info.size();
        for (int i = 0; i < n; i++)
        {
            double x = info.getX(i);
            double y = info.getY(i);
            // Comparisons with NaN are always false, so without this check a NaN probe would pass
            // both range tests and be drawn at pixel 0.
            if (Double.isNaN(x) || Double.isNaN(y))
                continue;
            if (x < minX || x > maxX)
            {
                if (!showPointsOutsideX)
                    continue;
                // Pinned to the nearest edge: with a view from 0 to 400, x = -25 is drawn at 0.
                x = Math.max(minX, Math.min(maxX, x));
            }
            if (y < minY || y > maxY)
            {
                if (!showPointsOutsideY)
                    continue;
                y = Math.max(minY, Math.min(maxY, y));
            }
            Color c = info.getColor(i);
            // A probe without a colour is not drawn at all.
            if (c == null)
                continue;
            if (!c.equals(current))
            {
                g.setColor(c);
                current = c;
            }
            int ix = (int) Math.round(x);
            int iy = (int) Math.round(y);
            double startX = info.getStartX(i);
            double endX = info.getEndX(i);
            // The leg is drawn only when it is wider than the spot, e.g. more than 6 pixels for r
            // = 3. Its ends are cut at the view edges, and it is drawn before the spot so the spot
            // covers its middle.
            if (endX - startX > 2 * r)
                g.drawLine((int) Math.round(Math.max(minX, startX)), iy, (int) Math.round(Math.min(maxX, endX)), iy);
            if (info.isColorCoded(i))
            {
                // A colour-coded probe is a disc one pixel larger all round than the plain square,
                // with a black ring. The ring leaves g black, so current is updated and the next
                // probe sets its own colour again.
                g.fillOval(ix - r - 1, iy - r - 1, 2 * r + 2, 2 * r + 2);
                g.setColor(Color.BLACK);
                g.drawOval(ix - r - 1, iy - r - 1, 2 * r + 2, 2 * r + 2);
                current = Color.BLACK;
            }
            else
            {
                g.fillRect(ix - r, iy - r, 2 * r, 2 * r);
            }
        }
    }
}
