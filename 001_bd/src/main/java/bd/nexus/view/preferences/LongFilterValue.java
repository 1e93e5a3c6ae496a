/*
 * Numerical filter preference holding a Long with a unit; both the lower and upper bound are
 * passed as null.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

public class LongFilterValue extends NumericalFilterValue<Long> {
	public LongFilterValue(PrefTree prefTree, String id, String displayName, boolean isEnabled, Long value, String unit) {
		super(prefTree, id, displayName, isEnabled, value, null, null, unit);
	}

	public LongFilterValue(PrefTree prefTree, String name, boolean isEnabled, Long value, String unit) {
		// The name serves as both id and display name.
		this(prefTree, name, name, isEnabled, value, unit);
	}
}
