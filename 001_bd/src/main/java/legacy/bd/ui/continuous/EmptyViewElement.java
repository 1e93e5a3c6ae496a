package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draws nothing. Given a box, it still takes up that global area, so a scene holding it covers at
 * least the box.
 */
public class EmptyViewElement extends ViewElementAdapter<Void>
{
    private final Rectangle2D box;

    public EmptyViewElement()
    {
        // Without a box, boundingBox returns null.
        this(null);
    }

    public EmptyViewElement(Rectangle2D box)
    {
        this.box = box;
    }

    @Override
    public Rectangle2D boundingBox()
    {
        // A copy is returned, so a caller changing the result does not change this element's box.
        return box == null ? null : (Rectangle2D) box.clone();
    }

    /** Nothing to draw: the element only reserves its box. */
    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
    }
}
