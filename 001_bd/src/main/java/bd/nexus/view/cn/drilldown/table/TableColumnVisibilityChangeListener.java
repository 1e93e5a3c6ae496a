package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.AbstractSelectableTablePanel;

/**
 * Told when columns of an event table are shown or hidden.
 */
public interface TableColumnVisibilityChangeListener {
    /**
     * tableView is the panel whose table had columns shown or hidden.
     */
    void columnVisibilityChanged(AbstractSelectableTablePanel tableView);
}
