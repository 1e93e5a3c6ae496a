/*
 * Base for preferences whose value is an ordered list of named properties, one per name from
 * getPropNames. updateProperties rebuilds the list when the names or their order differ and keeps
 * the values of names that remain. Changes to a single property reach the tree through
 * markChanged, while a rebuild also fires fireFilterPreferencesChanged and the weak PropChange
 * listeners. The subclasses shown call updateProperties at the end of their constructor.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class PropertyListPreferenceValue<T> extends EventFilterPreferenceValue<List<NamedProperty<T>>> {
    protected final WeakHashMap<PrefTree.PropChangeEventFilterListener, Void> listeners;

    public PropertyListPreferenceValue(PrefTree prefTree, String id, String displayName) {
        // Starting enabled with an empty list means the first updateProperties sees no existing
        // names and builds every property.
        super(prefTree, id, displayName, true, Collections.emptyList());
        listeners = new WeakHashMap<>();
    }

	/**
	 * One listener is shared by every property, so a change inside any property marks FILTERS
	 * without replacing the list. Field initializers run before the subclass constructor body, so
	 * it exists when updateProperties first runs.
	 */
	Property.Listener<T> listener = new bd.nexus.Property.Listener<T>() {
		@Override
		public void onChange(T oldValue, T newValue) {
			markChanged();
		}
	};

    void firePropsChanged() {
        for (PrefTree.PropChangeEventFilterListener l : listeners.keySet()) {
            l.propChanged();
        }
    }

    public void addWeakListener(PrefTree.PropChangeEventFilterListener listener) {
        listeners.put(listener, null);
    }

    void updateProperties() {
		Map<String, NamedProperty<T>> existingPropsByName = new LinkedHashMap<>();
		for (NamedProperty<T> existingProp : getValue()) {
			existingPropsByName.put(existingProp.getName(), existingProp);
		}
		List<String> existingNames = new ArrayList<>(existingPropsByName.keySet());

		List<String> updatedNames = new ArrayList<>(getPropNames());

		// The list comparison includes order, so the same names in a new order also trigger a
		// rebuild; identical lists leave the properties and listeners untouched.
		if (!existingNames.equals(updatedNames)) {
			List<NamedProperty<T>> updatedProps = new ArrayList<>();

			for (String name : updatedNames) {
				// Fresh properties are made even for surviving names, and only the old value is
				// copied, so the old property objects are dropped.
				NamedProperty<T> newProp = new NamedProperty<>(name, getInitialValue(name));

				NamedProperty<T> existingProp = existingPropsByName.get(name);
				if (existingProp != null) {
					newProp.set(existingProp.get());
				}

				updatedProps.add(newProp);
			}

			for (NamedProperty<T> prop : updatedProps) {
				// The listener is attached only after the values are copied, so copying does not
				// call markChanged.
				prop.addWeakListener(listener);
			}

			// The new list differs from the old one, so setValue stores it and calls markChanged.
			setValue(updatedProps);

			prefTree.fireFilterPreferencesChanged();
            firePropsChanged();
		}
	}

	abstract LinkedHashSet<String> getPropNames();

	abstract T getInitialValue(String name);

}
