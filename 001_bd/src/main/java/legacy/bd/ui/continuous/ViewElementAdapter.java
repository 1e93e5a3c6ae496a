package legacy.bd.ui.continuous;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.CopyOnWriteArrayList;

import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Base of view elements: keeps the listeners and tells them of changes (broadcast), has no extent
 * and no tooltip, and ignores mouse events, until a subclass says otherwise. T is the type of the
 * values the element shows.
 */
public abstract class ViewElementAdapter<T> extends ContinuousMouseAdapter implements ViewElement
{
    /**
     * Copy-on-write, so a listener may add or remove listeners while broadcast is running.
     */
    private final CopyOnWriteArrayList<ViewElementListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Rectangle2D boundingBox()
    {
        return null;
    }

    @Override
    public String toolTip(ContinuousMouseEvent e)
    {
        return null;
    }

    @Override
    public void addViewElementListener(ViewElementListener l)
    {
        // Adding a listener twice still gives one notification per change.
        listeners.addIfAbsent(l);
    }

    @Override
    public void removeViewElementListener(ViewElementListener l)
    {
        listeners.remove(l);
    }

    /** Tells the listeners the element looks different now, and whether its extent changed. */
    protected void broadcast(boolean boundingBoxChanged)
    {
        ViewElementChangedEvent evt = new ViewElementChangedEvent(this, boundingBoxChanged);
        for (ViewElementListener l : listeners)
            l.displayStateChanged(evt);
    }

    /**
     * The pixel size the element needs to be shown whole through global2view: its bounding box
     * mapped to pixels, or the view rectangle's size when it has no extent.
     */
    public Dimension getPreferredViewportSize(AffineTransform global2view, Rectangle viewRect)
    {
        Rectangle2D box = boundingBox();
        if (box == null)
            return viewRect.getSize();
        Rectangle2D pixels = global2view.createTransformedShape(box).getBounds2D();
        // Rounded up, so a fraction of a pixel still gets a whole one: a box 10.2 pixels wide
        // gives 11.
        return new Dimension((int) Math.ceil(pixels.getWidth()), (int) Math.ceil(pixels.getHeight()));
    }
}
