/*
 * DoubleModel subclass whose getValue returns the stored value field directly; the one-argument
 * constructor leaves the value unbounded.
 */
package bd.uiutil;

import legacy.bd.ui.DoubleModel;

public class DoubleModelFullSignificance extends DoubleModel
{
	public DoubleModelFullSignificance()
	{
		super();
	}
	
	public DoubleModelFullSignificance(double val)
	{
		super(val, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
	}
	
	public DoubleModelFullSignificance(double value, double lowerbound, double upperbound)
	{
		super(value, lowerbound, upperbound);
	}
	
	@Override
	public double getValue()
	{
		return value;
	}
}
