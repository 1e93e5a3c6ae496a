package legacy.bd.ui.continuous;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A ContinuousIntervalModel seen as an integer BoundedRangeModel (for a scroll bar): the bounds
 * map to 0..resolution, the interval to value and extent. Moving the scroll bar moves the
 * interval.
 */
public class ContinuousWrappedBoundedRangeModel implements BoundedRangeModel
{
    private final ContinuousIntervalModel model;
    private final int resolution;
    private boolean adjusting;
    private final EventListenerList listeners = new EventListenerList();

    public ContinuousWrappedBoundedRangeModel(ContinuousIntervalModel model, int resolution)
    {
        this.model = model;
        this.resolution = resolution;
        // Every interval change is passed on to this model's listeners, with this wrapper as the
        // event source.
        model.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                fireStateChanged();
            }
        });
    }

    private double unit()
    {
        // Data units per integer step: bounds 0..1000 at resolution 100 gives 10.
        return (model.getMax() - model.getMin()) / resolution;
    }

    private int toInt(double v)
    {
        // Rounds to the nearest step: 255 becomes 25.5 and then 26.
        return (int) Math.round((v - model.getMin()) / unit());
    }

    private double toDouble(int v)
    {
        return model.getMin() + v * unit();
    }

    @Override
    public int getMinimum()
    {
        return 0;
    }

    @Override
    public int getMaximum()
    {
        return resolution;
    }

    @Override
    public int getValue()
    {
        return toInt(model.getLow());
    }

    @Override
    public int getExtent()
    {
        // The extent is the difference of the rounded ends, so value + extent always equals the
        // rounded high. With low 255 and high 744, that is 74 - 26 = 48.
        return toInt(model.getHigh()) - toInt(model.getLow());
    }

    /**
     * The bounds are the interval model's and stay as they are; listeners are told so they show
     * the actual bounds again.
     */
    @Override
    public void setMinimum(int newMinimum)
    {
        fireStateChanged();
    }

    /** As setMinimum: the bounds stay the interval model's. */
    @Override
    public void setMaximum(int newMaximum)
    {
        fireStateChanged();
    }

    /** Moves the interval, keeping its width, so it starts at newValue. */
    @Override
    public void setValue(int newValue)
    {
        double width = model.getHigh() - model.getLow();
        // The width is kept and the start is held inside the bounds: with bounds 0..1000 and width
        // 200, newValue 95 (950) moves the start to 800.
        double low = Math.max(model.getMin(), Math.min(toDouble(newValue), model.getMax() - width));
        model.setInterval(low, low + width);
    }

    @Override
    public void setExtent(int newExtent)
    {
        // The extent is measured from the rounded value, not from the exact low. setInterval
        // clamps a high that lies past the bounds.
        model.setInterval(model.getLow(), toDouble(getValue() + newExtent));
    }

    @Override
    public void setValueIsAdjusting(boolean b)
    {
        adjusting = b;
        fireStateChanged();
    }

    @Override
    public boolean getValueIsAdjusting()
    {
        return adjusting;
    }

    @Override
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
    {
        // min and max are ignored, since the bounds belong to the interval model. The adjusting
        // flag changes without an event of its own.
        this.adjusting = adjusting;
        // setInterval orders and clamps the ends, so a negative extent or one past the bounds
        // still gives a valid interval.
        model.setInterval(toDouble(value), toDouble(value + extent));
    }

    @Override
    public void addChangeListener(ChangeListener x)
    {
        listeners.add(ChangeListener.class, x);
    }

    @Override
    public void removeChangeListener(ChangeListener x)
    {
        listeners.remove(ChangeListener.class, x);
    }

    private void fireStateChanged()
    {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }
}
