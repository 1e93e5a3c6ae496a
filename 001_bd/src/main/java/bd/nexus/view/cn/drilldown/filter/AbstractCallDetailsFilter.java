/*
 * Specialises the generic details filter to CallDetails, with any filter value type V.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.CallDetails;

public abstract class AbstractCallDetailsFilter<V> extends
		AbstractDetailsFilter<CallDetails, V>{

}
