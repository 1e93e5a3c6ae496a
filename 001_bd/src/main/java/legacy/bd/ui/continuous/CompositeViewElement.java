package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * An element built anew from a value of type T, for instance the marks a tool draws for the
 * rectangle being dragged: updateElement(value) rebuilds the children (clearElements,
 * addViewElement), disableElement() takes them away. It has no extent of its own.
 */
public abstract class CompositeViewElement<T> extends ViewElementAdapter<T>
{
    private final List<ViewElement> children = new ArrayList<>();

    /** Rebuilds the children for value. */
    public abstract void updateElement(T value);

    /** Hides the element (typically by clearing its children). */
    public abstract void disableElement();

    protected void clearElements()
    {
        children.clear();
        // Every change calls broadcast(false), so a rebuild with three children calls it four
        // times.
        broadcast(false);
    }

    protected void addViewElement(ViewElement element)
    {
        children.add(element);
        broadcast(false);
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // Paints from a copy, so a child whose paint leads to a rebuild of this list does not
        // break the loop.
        for (ViewElement e : new ArrayList<>(children))
            e.paint(g, global2view, viewRegion, updateRegion);
    }
}
