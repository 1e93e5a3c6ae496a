/*
 * Holds one filter preference: an identifier, a display name, an enabled flag and a typed value.
 * Each change is reported to the owning PrefTree. The setters return early when the new value
 * equals the current one, so markChanged, which flags the FILTERS category on the tree, runs only
 * on a real change.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

public class EventFilterPreferenceValue<T> implements EventFilterPreference<T> {
	protected PrefTree prefTree;
	String id;
	String displayName;
	protected boolean isEnabled;
	T value;
	
	public EventFilterPreferenceValue(PrefTree prefTree, String id, boolean isEnabled, T value) {
		// The id doubles as the display name.
		this(prefTree, id, id, isEnabled, value);
	}
	public EventFilterPreferenceValue(PrefTree prefTree, String id, String displayName, boolean isEnabled, T value) {
		this.prefTree = prefTree;
		this.id = id;
		this.displayName = displayName;
		this.isEnabled = isEnabled;
		this.value = value;
	}

	
	@Override
	public String getName() {
		return id;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean value) {
		if (this.isEnabled == value) {
			return;
		}
		
		this.isEnabled = value;
		markChanged();
	}

	public void setValue(T value) {
		// The reference check covers two nulls, and equals runs only when the current value is
		// non-null.
		if ((this.value == value) ||
				((this.value != null) && this.value.equals(value))) {
			return;
		}
		
		this.value = value;
		markChanged();
	}

	
	/**
	 * Property-list subclasses also call this when a single property inside the list changes.
	 */
	protected void markChanged() {
		prefTree.markPrefChanged(PrefChangeCategory.FILTERS);
	}
	
	@Override
	public T getValue() {
		return value;
	}
}
