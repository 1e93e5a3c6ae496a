package bd.nexus;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** A property object that makes it easy to observe changes */
public class Property<T> {

    /**
     * Receives the old and new value after each actual change.
     */
    public interface Listener<T> {
        void onChange(T oldValue, T newValue);
    }

    private T value;

    /**
     * Weak keys: a listener stays registered only while something else holds a strong reference to
     * it.
     */
    private final Map<Listener<T>, Void> listeners = new WeakHashMap<Listener<T>, Void>();

    /**
     * Null-safe inequality; equals decides, so set with an equal but distinct object fires
     * nothing.
     */
    private static <T> boolean changed(T x, T y) {
        if (x == null) {
            return y != null;
        } else {
            return !x.equals(y);
        }
    }

    /** Fires listener events */
    private void fireChange(T oldValue,T newValue) {
        // Copies the keys first so listeners may add listeners, or be collected, during dispatch
        // without disturbing the iteration.
        List<Listener<T>> list = new LinkedList<Listener<T>>();
        list.addAll(listeners.keySet());
        for (Listener<T> listener : list) listener.onChange(oldValue,newValue);
    }

    /**
     * It is important to note that the observer is a weak reference! If the
     * reference is not stored properly, then GC will remove it.
     */
    public void addWeakListener(Listener<T> listener) {
        listeners.put(listener, null);
    }

    public Property(T value) {
        this.value = value;
    }

    public void set(T x) {
        T old = value;
        if (changed(old,x)) {
            value = x;
            fireChange(old,value);
        }
    }

    public T get() {
        return value;
    }

    /** Override to specify the description of the property. */
    public String getDescription() {
        return "";
    }
}
