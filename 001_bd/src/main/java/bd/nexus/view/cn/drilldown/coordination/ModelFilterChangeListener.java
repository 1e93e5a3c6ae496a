package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import javax.swing.RowFilter;

/**
 * Facade for callbacks emitted when the coordinated model data is changed.
 */
public interface ModelFilterChangeListener extends CallDataListener {

	/**
	 * Called when the model/filter settings are changed
	 * @param filter the new filter to apply
	 */
	void filterChanged(RowFilter<SampleCallModel, Integer> filter);
}
