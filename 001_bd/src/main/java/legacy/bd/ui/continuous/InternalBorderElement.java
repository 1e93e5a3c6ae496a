/*
 * Draws a one-pixel frame in the given colour on the inner edge of the view region, without using
 * the global transform.
 */
package legacy.bd.ui.continuous;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * A one-pixel frame just inside the view region.
 */
public class InternalBorderElement extends ViewElementAdapter<Void>
{
    private final Color color;

    public InternalBorderElement(Color color)
    {
        this.color = color;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        g.setColor(color);
        // drawRect covers width+1 by height+1 pixels, hence the -1.
        g.drawRect(viewRegion.x, viewRegion.y, viewRegion.width - 1, viewRegion.height - 1);
    }
}
