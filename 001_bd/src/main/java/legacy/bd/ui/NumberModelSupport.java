package legacy.bd.ui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Change listeners of the numeric models (DoubleModel, IntModel, LongModel); events carry the
 * model as source.
 */
abstract class NumberModelSupport
{
    /**
     * EventListenerList keeps listeners in the order added; one added twice is notified twice.
     */
    private final EventListenerList listeners = new EventListenerList();

    public void addChangeListener(ChangeListener l)
    {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l)
    {
        listeners.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged()
    {
        ChangeEvent e = new ChangeEvent(this);
        // getListeners returns a new array, so a listener may add or remove listeners while the
        // event is sent. All listeners share one event.
        for (ChangeListener l : listeners.getListeners(ChangeListener.class))
            l.stateChanged(e);
    }

    /** The value as the model's text fields show it. */
    abstract String text();

    /** Sets the value from text; NumberFormatException or IllegalArgumentException when it is no value the model takes. */
    abstract void parse(String text);
}
