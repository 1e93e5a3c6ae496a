package legacy.bd.ui.continuous.event;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * A mouse event on a plot panel: the pixel position of the underlying Swing event together with
 * the global (data) position it maps to through the panel's view at the time of the event.
 */
public class ContinuousMouseEvent
{
    private final MouseEvent mouseEvent;
    private final AffineTransform worldToView;
    private final Point2D global;

    public ContinuousMouseEvent(MouseEvent mouseEvent, AffineTransform worldToView)
    {
        this.mouseEvent = mouseEvent;
        // The transform is copied so that pixelWidth, pixelHeight and worldToView keep the view as
        // it was at the event, even if the caller's transform changes later.
        this.worldToView = new AffineTransform(worldToView);
        try
        {
            // The global point is computed once, here. A transform with zero scale has no inverse,
            // so a view with an empty global range throws instead of giving a point.
            this.global = worldToView.inverseTransform(new Point2D.Double(mouseEvent.getX(), mouseEvent.getY()), null);
        }
        catch (NoninvertibleTransformException e)
        {
            throw new IllegalStateException("The view has an empty global range", e);
        }
    }

    public MouseEvent getMouseEvent()
    {
        return mouseEvent;
    }

    /** Global x of the pointer. */
    public double getX()
    {
        return global.getX();
    }

    /** Global y of the pointer. */
    public double getY()
    {
        return global.getY();
    }

    /** Global position of the pointer. */
    public Point2D getPoint()
    {
        // Each call returns a new point, so a caller cannot change the event's position.
        return new Point2D.Double(global.getX(), global.getY());
    }

    /** Pixel x of the pointer in the panel. */
    public int screenX()
    {
        return mouseEvent.getX();
    }

    /** Pixel y of the pointer in the panel. */
    public int screenY()
    {
        return mouseEvent.getY();
    }

    public Point screenPoint()
    {
        return mouseEvent.getPoint();
    }

    /** Global width of one pixel (negative when the x axis is flipped). */
    public double pixelWidth()
    {
        // For example, a scale of 0.5 pixels per global unit gives a pixel width of 2 global
        // units.
        return 1 / worldToView.getScaleX();
    }

    /** Global height of one pixel (negative when global y grows upwards). */
    public double pixelHeight()
    {
        return 1 / worldToView.getScaleY();
    }

    /** The global-to-pixel transform of the panel when the event happened. */
    public AffineTransform worldToView()
    {
        // This is a copy, so callers cannot alter the event.
        return new AffineTransform(worldToView);
    }

    public boolean isPopupTrigger()
    {
        return mouseEvent.isPopupTrigger();
    }

    public boolean isRightClick()
    {
        return SwingUtilities.isRightMouseButton(mouseEvent);
    }
}
