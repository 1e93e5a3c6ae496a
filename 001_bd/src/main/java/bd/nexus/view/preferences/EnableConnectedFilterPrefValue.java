package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

/**
 * A filter preference whose enabled state is updated automatically when its value changes.
 */
public class EnableConnectedFilterPrefValue<T> extends EventFilterPreferenceValue<T> {

	public EnableConnectedFilterPrefValue(PrefTree prefTree, String id, String displayName, T defaultValue) {
		super(prefTree, id, displayName, false, defaultValue);
		// Recomputed after the super call, which was given false; the base shouldEnable only
		// returns isEnabled, so this stays false unless a subclass overrides it.
		isEnabled= shouldEnable(defaultValue);
	}
	
	public EnableConnectedFilterPrefValue(PrefTree prefTree, String id, String displayName, boolean enabled, T defaultValue) {
		super(prefTree, id, displayName, enabled, defaultValue);
	}

	@Override
	public void setValue(T value) {
		super.setValue(value);

		boolean shouldEnable= shouldEnable(value);
		
		// We only alter the enabled state in cases where the enabled state needs 
		// to change. (in particular, if the enabled state is false when shouldEnable
		// is false, that needs to stay false because of a straight up user request;
		// same thing with double-trues).
		if (shouldEnable && !isEnabled) {
			setEnabled(true);
		} else if (!shouldEnable && isEnabled) {
			setEnabled(false);
		}
	}

	/**
	 * Override point; by default the enabled state never changes.
	 */
	protected boolean shouldEnable(T value) {
		return isEnabled;
	}
	
}
