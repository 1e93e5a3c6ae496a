/*
 * Operations for setting or clearing a string-search row filter and for re-running filtering.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import javax.swing.RowFilter;

public
interface FilterState {

	void setStringSearchFilter(RowFilter<SampleCallModel, Integer> filter);

	void clearStringSearchFilter();

	void reevaluateFilter();

}
