/*
 * Provides a numerical filter preference of type Double through three constructors. The short
 * forms use the name as both id and display name, and the shortest one passes a null unit.
 */
package bd.nexus.view.preferences;

import bd.nexus.view.cn.preftree.PrefTree;

public class DoubleFilterValue extends NumericalFilterValue<Double> {
		
	public DoubleFilterValue(PrefTree prefTree, String name, boolean isEnabled, double value, double lowerBound, double upperBound, String unit) {
		this(prefTree, name, name, isEnabled, value, lowerBound, upperBound, unit);
	}
	
	public DoubleFilterValue(PrefTree prefTree, String name, boolean isEnabled, double value, double lowerBound, double upperBound) {
		// A null unit is passed when none is given.
		this(prefTree, name, isEnabled, value, lowerBound, upperBound, null);
	}
	
	public DoubleFilterValue(PrefTree prefTree, String id, String displayName, boolean isEnabled, double value, double lowerBound, double upperBound, String unit) {
		super(prefTree, id, displayName, isEnabled, value, lowerBound, upperBound, unit);
	}

	
}
