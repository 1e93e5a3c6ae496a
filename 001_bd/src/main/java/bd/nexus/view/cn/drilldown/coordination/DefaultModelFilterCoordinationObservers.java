/*
 * Shows a wait cursor on registered root components while filter work runs, then resets them to
 * the default cursor afterwards.
 */
package bd.nexus.view.cn.drilldown.coordination;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class DefaultModelFilterCoordinationObservers implements ModelFilterCoordinationObservers {
	/**
	 * Keyed weakly by root component, so a registration does not keep a window alive. Components
	 * that share a root collapse to one entry, and the later name replaces the earlier one.
	 */
	private WeakHashMap<Component, String> notifiableComponents = new WeakHashMap<>();

	@Override
	public void registerRootComponentForCursorChange(Component c, String name) {
		notifiableComponents.put(SwingUtilities.getRoot(c), name);
	}

	@Override
	public void beginFilterCalculations() {
		for (Map.Entry<Component, String> entry : notifiableComponents.entrySet()) {
			setWaitCursor(entry.getKey());
		}
	}

	@Override
	public void finishFilterCalculations() {
		for (Map.Entry<Component, String> entry : notifiableComponents.entrySet()) {
			revertCursor(entry.getKey());
		}
	}

	private void revertCursor(Component c) {
		c.setCursor(Cursor.getDefaultCursor());
	}

	private void setWaitCursor(Component c) {
		c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
