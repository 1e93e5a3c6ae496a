/*
 * SwingX highlight predicate that marks a cell when the given comparator returns 0 for the stored
 * compare value against the cell value, rather than testing with equals.
 */
package bd.uiutil;

import java.awt.Component;
import java.util.Comparator;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;

public class ComparatorHighlightPredicate <T> extends HighlightPredicate.EqualsHighlightPredicate
{
	private Comparator<T> comparator;
	
	public ComparatorHighlightPredicate(T value, Comparator<T> comparator)
	{
		super(value);
		this.comparator = comparator;
	}

	@Override
	public boolean isHighlighted(Component renderer, ComponentAdapter adapter)
	{
		T val = (T)adapter.getValue();
		return comparator.compare((T)this.getCompareValue(), val)==0;
	}
}
