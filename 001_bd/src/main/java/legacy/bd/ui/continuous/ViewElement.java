package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Something drawn in a plot: it lives in global (data) coordinates and paints itself through the
 * global-to-view transform of the panel showing it.
 */
public interface ViewElement
{
    /** The global extent of the element, null when it has none (it then does not widen the scene). */
    Rectangle2D boundingBox();

    /**
     * Paints the element. viewRegion is the pixel area the view shows, updateRegion the part that
     * needs painting.
     */
    void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion);

    /**
     * Listeners hear when the element looks different and whether its extent changed.
     */
    void addViewElementListener(ViewElementListener l);

    void removeViewElementListener(ViewElementListener l);

    /** The tooltip for the pointer position of the event, null for none. */
    String toolTip(ContinuousMouseEvent e);
}
