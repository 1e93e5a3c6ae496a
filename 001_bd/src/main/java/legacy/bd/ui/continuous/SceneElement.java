/*
 * Combines child elements into one. paint visits them first to last so later ones lie on top,
 * boundingBox unions their boxes, and toolTip asks them last to first. One relay listener on every
 * child rebroadcasts its changes, keeping the bounding-box flag. setElements detaches the relay
 * from old children before attaching it to the new ones.
 */
package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * A stack of view elements painted in order (the first at the bottom). Its extent is the union of
 * theirs; it passes their changes on, and the tooltip is the topmost element's that has one.
 */
public class SceneElement extends ViewElementAdapter<Void>
{
    /**
     * Changing this list directly, not through setElements, leaves the relay unattached or
     * attached to the wrong children.
     */
    protected final List<ViewElement> elements = new ArrayList<>();

    /**
     * One shared instance, so removeViewElementListener can detach it from old children.
     */
    private final ViewElementListener relay = new ViewElementListener()
    {
        @Override
        public void displayStateChanged(ViewElementChangedEvent evt)
        {
            broadcast(evt.isBoundingBoxChanged());
        }
    };

    public SceneElement(ViewElement... elements)
    {
        // setElements copies the entries, so later writes to the array do not affect the scene.
        this(Arrays.asList(elements));
    }

    public SceneElement(List<? extends ViewElement> elements)
    {
        setElements(elements);
    }

    /** Replaces the elements; the old ones are no longer listened to. */
    protected void setElements(List<? extends ViewElement> newElements)
    {
        // Without detaching, replaced children would keep forwarding their changes to this scene.
        for (ViewElement e : elements)
            e.removeViewElementListener(relay);
        elements.clear();
        for (ViewElement e : newElements)
        {
            // Null entries are skipped rather than stored.
            if (e == null)
                continue;
            elements.add(e);
            e.addViewElementListener(relay);
        }
    }

    @Override
    public Rectangle2D boundingBox()
    {
        // Stays null when no child has a box; e.g. boxes (0,0,10,10) and (5,5,10,10) give
        // (0,0,15,15).
        Rectangle2D result = null;
        for (ViewElement e : elements)
        {
            Rectangle2D box = e.boundingBox();
            if (box == null)
                continue;
            if (result == null)
                result = (Rectangle2D) box.clone();
            else
                result.add(box);
        }
        return result;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        for (ViewElement e : elements)
            e.paint(g, global2view, viewRegion, updateRegion);
    }

    @Override
    public String toolTip(ContinuousMouseEvent e)
    {
        // Reverse order means the element painted on top is asked first.
        for (int i = elements.size() - 1; i >= 0; i--)
        {
            String tip = elements.get(i).toolTip(e);
            if (tip != null)
                return tip;
        }
        return null;
    }
}
