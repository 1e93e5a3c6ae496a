/*
 * Hooks for marking filter work in the UI: begin and finish bracket each calculation, and
 * EMPTY_IMPL is a no-op for callers that need no feedback.
 */
package bd.nexus.view.cn.drilldown.coordination;

import java.awt.Component;

public interface ModelFilterCoordinationObservers {
	void registerRootComponentForCursorChange(Component c, String name);

	void beginFilterCalculations();

	void finishFilterCalculations();

	ModelFilterCoordinationObservers EMPTY_IMPL = new ModelFilterCoordinationObservers() {
		@Override
		public void registerRootComponentForCursorChange(Component c, String name) {

		}

		@Override
		public void beginFilterCalculations() {

		}

		@Override
		public void finishFilterCalculations() {

		}
	};
}
