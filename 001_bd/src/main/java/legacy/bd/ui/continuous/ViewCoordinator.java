package legacy.bd.ui.continuous;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps views scrolled and zoomed together: when one view's global x range (coordinateX) or
 * y range (coordinateY) changes, the others are given the same range. A view added later takes
 * the range of the views already coordinated.
 */
public class ViewCoordinator
{
    private final Set<SettableView> views = new LinkedHashSet<>();
    private final boolean coordinateX;
    private final boolean coordinateY;
    /**
     * Set while ranges are pushed out, so the change events this causes start no second round.
     */
    private boolean propagating;

    private final ChangeListener listener = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Only views added here get this listener, so the source is always a SettableView.
            propagate((SettableView) e.getSource());
        }
    };

    public ViewCoordinator(Collection<? extends SettableView> views, boolean coordinateX, boolean coordinateY)
    {
        this.coordinateX = coordinateX;
        this.coordinateY = coordinateY;
        for (SettableView v : views)
            add(v);
    }

    public ViewCoordinator(SettableView view, boolean coordinateX, boolean coordinateY)
    {
        this(Collections.singleton(view), coordinateX, coordinateY);
    }

    /** Adds view, which takes the coordinated range of the views already there. */
    public void add(SettableView view)
    {
        // The first view keeps its own range; there is none to take.
        if (views.isEmpty())
        {
            views.add(view);
            view.addChangeListener(listener);
            return;
        }
        if (views.contains(view))
            return;
        // The new view takes the range of the earliest view added.
        SettableView first = views.iterator().next();
        views.add(view);
        view.addChangeListener(listener);
        propagate(first);
    }

    private void propagate(SettableView source)
    {
        if (propagating)
            return;
        propagating = true;
        try
        {
            Rectangle2D r = source.globalRect();
            for (SettableView v : views)
            {
                if (v == source)
                    continue;
                if (coordinateX)
                    v.setGlobalXRange(r.getX(), r.getX() + r.getWidth());
                if (coordinateY)
                    v.setGlobalYRange(r.getY(), r.getY() + r.getHeight());
            }
        }
        finally
        {
            // Cleared even when setting a range throws, so later changes still propagate.
            propagating = false;
        }
    }
}
