package bd.nexus.view.cn.drilldown;

import javax.swing.RowFilter;

import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

/**
 * A row filter that stays installed on the sorters while the filter it hands on to is replaced;
 * with no actual filter every row is included.
 */
public class ProxyRowFilter extends RowFilter<SampleCallModel, Integer> {

    private RowFilter<SampleCallModel, Integer> actualFilter;

    public void setActualFilter(RowFilter<SampleCallModel, Integer> actualFilter) {
        // Setting the filter notifies nobody, so the sorter must be refiltered for it to take
        // effect.
        this.actualFilter = actualFilter;
    }

    @Override
    public boolean include(Entry<? extends SampleCallModel, ? extends Integer> entry) {
        // A null actual filter includes every row.
        return actualFilter == null || actualFilter.include(entry);
    }
}
