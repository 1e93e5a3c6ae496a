/*
 * Adds optional bounds, a unit and change listeners to the enable-connected filter preference.
 * Listeners are notified after every setValue or setEnabled call. They are held only as weak keys,
 * so a caller must keep its own reference to go on receiving events.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

import java.util.WeakHashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NumericalFilterValue<T> extends EnableConnectedFilterPrefValue<T> {
	private T lowerBound;
	private T upperBound;
	String unit;
	/**
	 * Only the weak keys matter; the values are always null.
	 */
	private WeakHashMap<ChangeListener, Void> listeners = new WeakHashMap<>();

	public NumericalFilterValue(PrefTree prefTree, String id, String displayName, boolean isEnabled, T value,
			T lowerBound, T upperBound, String unit) {
		super(prefTree, id, displayName, isEnabled, value);
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.unit = unit;
	}

	public T getLowerBound() {
		return lowerBound;
	}

	public T getUpperBound() {
		return upperBound;
	}

	public String getUnit() {
		return unit;
	}
	
	public void addWeakChangeListener(ChangeListener listener) {
		listeners.put(listener, null);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	public void removeAllChangeListeners() {
		listeners.clear();
	}
	
	private void broadcast() {
		ChangeEvent evt = new ChangeEvent(this);
		
		for (ChangeListener listener : listeners.keySet()) {
			// A WeakHashMap accepts a null key, so a null listener may have been stored and is
			// skipped here.
			if (listener != null) {
				listener.stateChanged(evt);
			}
		}
	}
	
	@Override
	public void setValue(T value) {
		super.setValue(value);
		// The broadcast runs unconditionally after super, including when the value did not change.
		broadcast();
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		broadcast();
	}
}
