package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;

/**
 * A mouse tool of a plot panel (zoom, pan, select, ...). It acts on the continuous mouse events
 * it gets only while enabled; a ToolManager enables one tool of its panel at a time. painter()
 * is what the tool draws over the plot (the rectangle being dragged, say).
 */
public abstract class MouseTool extends ContinuousMouseAdapter
{
    /**
     * One empty element, shared by every tool that draws nothing.
     */
    private static final ViewElement NOTHING = new EmptyViewElement();

    /**
     * A new tool starts disabled. ToolManager passes events only to enabled tools, so a tool acts
     * only after it is enabled.
     */
    private boolean enabled;

    public void enable()
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** The cursor shown over the panel while the tool is active. */
    public Cursor getCursor()
    {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    /** What the tool draws over the plot; by default nothing. */
    public ViewElement painter()
    {
        return NOTHING;
    }

    /**
     * The range a..b (in increasing order) moved and, if need be, shrunk to lie within the
     * bounds; unchanged when there are no bounds.
     */
    protected static double[] withinBounds(double a, double b, ContinuousIntervalModel bounds)
    {
        // The ends may come in either order. For example, 12..8 with bounds 0..10 becomes 8..12,
        // which is then shifted to 6..10, keeping its width of 4.
        double lo = Math.min(a, b), hi = Math.max(a, b);
        if (bounds == null)
            return new double[] {lo, hi};
        double min = bounds.getMin(), max = bounds.getMax();
        // A range at least as wide as the bounds becomes the bounds exactly, so -5..20 in 0..10
        // gives 0..10. Below this width, one shift cannot push past the other bound.
        if (hi - lo >= max - min)
            return new double[] {min, max};
        if (lo < min)
        {
            hi += min - lo;
            lo = min;
        }
        if (hi > max)
        {
            lo -= hi - max;
            hi = max;
        }
        return new double[] {lo, hi};
    }
}
