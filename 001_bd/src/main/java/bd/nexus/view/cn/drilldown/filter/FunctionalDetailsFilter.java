/*
 * Details filter whose exclude result comes from a supplied function, applied to the details and
 * the filter's current value.
 */
package bd.nexus.view.cn.drilldown.filter;

import java.util.function.BiFunction;

public
class FunctionalDetailsFilter<D,T> extends AbstractDetailsFilter<D,T>
{
	private BiFunction<D, T, Boolean> excludeFunc;


	@Override
	public
	boolean exclude(D det) {
		return excludeFunc.apply(det, getValue());
	}

	public FunctionalDetailsFilter(BiFunction<D, T, Boolean> excludeFunc) {
		super();
		this.excludeFunc = excludeFunc;
	}
}
