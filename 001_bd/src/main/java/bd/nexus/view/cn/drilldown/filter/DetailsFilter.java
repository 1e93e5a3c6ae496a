package bd.nexus.view.cn.drilldown.filter;

/**
 * A filter for details instances, used to determine row visibility.
 *
 * @param <D> The details that are associated with a particular table cell
 * @param <V> A state value used by instances to determine row visibility
 */
public interface DetailsFilter<D, V> {

	/**
	 * Check if the Details should be excluded by this filter.
	 * @param det -- The details on which to test the filter
	 * @return true if the entry should be excluded.
	 */
	boolean exclude(D det);

	/**
	 * Set the state of the filter.
	 * @param newVal -- The new state of the filter.
	 */
	void setValue(V newVal);

	/**
	 * Get the state of the filter.
	 * @return The state of the filter.
	 */
	V getValue();

}
