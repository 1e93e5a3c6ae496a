/*
 * Callback that receives the FilterState whose filtering has changed.
 */
package bd.nexus.view.cn.drilldown.filter;

public
interface FilterStateListener {
	void filterStateChanged(FilterState filterState);
}
