/*
 * Abstract call-details filter with a comparable value type K, holding the genome data column that
 * subclasses filter on.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;

public
abstract class GenomeDataEventFilter<K extends Comparable<K>> extends AbstractCallDetailsFilter<K> {

	protected GenomeDataColumn<?, K> genomeDataColumn;

	public GenomeDataEventFilter(GenomeDataColumn<?, K> genomeDataColumn) {
		super();
		this.genomeDataColumn = genomeDataColumn;
	}


}
