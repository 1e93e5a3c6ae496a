/*
 * Specialises the generic details filter to SvEventDetails, with any filter value type V.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.sv.callmodel.SvEventDetails;

public abstract class AbstractSvDetailsFilter<V> extends
		AbstractDetailsFilter<SvEventDetails, V> {

}
