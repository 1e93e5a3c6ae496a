package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;

/**
 * An extension listener that is called before the coordinated filter model is updated. The filter model
 * will reflect the state it had prior to the change (the current state).
 */
public interface ModelChangeBeforeFilterListener {
	/**
	 * Called when the model is changed, but before the filter has been updated.
	 * @param e the event for which the model is changing
	 */
	void dataChangeBeforeFilter(CallDataChangeEvent e);
}
