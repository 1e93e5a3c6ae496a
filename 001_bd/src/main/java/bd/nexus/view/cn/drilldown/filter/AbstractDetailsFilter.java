package bd.nexus.view.cn.drilldown.filter;

/**
 * Base of the details filters: holds the filter's state value.
 *
 * @param <D> the details a filter tests
 * @param <V> the state value
 */
public abstract class AbstractDetailsFilter<D, V> implements DetailsFilter<D, V> {

	/**
	 * This is null until setValue is first called. It stores the value as given.
	 */
	private V value;

	@Override
	public void setValue(V newVal) {
		this.value = newVal;
	}

	@Override
	public V getValue() {
		return value;
	}
}
