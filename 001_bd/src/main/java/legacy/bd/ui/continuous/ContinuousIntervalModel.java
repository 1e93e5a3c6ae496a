/*
 * Holds an interval inside fixed bounds [min, max] and notifies ChangeListeners when it changes.
 * The constructor and setInterval both order the two ends and clamp each to the bounds, so low <=
 * high within min..max holds from construction on.
 */
package legacy.bd.ui.continuous;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * An interval [low, high] of doubles kept within the bounds [min, max]; listeners hear of every
 * change of the interval.
 */
public class ContinuousIntervalModel
{
    private final double min;
    private final double max;
    private double low;
    private double high;
    private final EventListenerList listeners = new EventListenerList();

    public ContinuousIntervalModel(double min, double low, double high, double max)
    {
        // Equal bounds are accepted, and the interval then collapses to that single point.
        if (min > max)
            throw new IllegalArgumentException("Bounds " + min + ".." + max + " are reversed");
        this.min = min;
        this.max = max;
        this.low = clamp(Math.min(low, high));
        this.high = clamp(Math.max(low, high));
    }

    private double clamp(double v)
    {
        // E.g. with bounds 0..10, 12 becomes 10 and -3 becomes 0.
        return Math.max(min, Math.min(max, v));
    }

    public double getMin()
    {
        return min;
    }

    public double getMax()
    {
        return max;
    }

    public double getLow()
    {
        return low;
    }

    public double getHigh()
    {
        return high;
    }

    /** Sets the interval, ordered and clipped to the bounds. */
    public void setInterval(double newLow, double newHigh)
    {
        // The ends may come in either order; e.g. (8, 2) on bounds 0..5 gives low 2 and high 5.
        double l = clamp(Math.min(newLow, newHigh));
        double h = clamp(Math.max(newLow, newHigh));
        // When neither end moves nothing is fired, so a listener that sets the same interval back
        // starts no further round.
        if (l == low && h == high)
            return;
        low = l;
        high = h;
        // The fields are updated before listeners run, so they read the new ends; all of them
        // share one event.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener cl : listeners.getListeners(ChangeListener.class))
            cl.stateChanged(e);
    }

    public void addChangeListener(ChangeListener l)
    {
        listeners.add(ChangeListener.class, l);
    }
}
