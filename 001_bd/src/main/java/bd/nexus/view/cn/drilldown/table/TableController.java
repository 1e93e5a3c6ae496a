package bd.nexus.view.cn.drilldown.table;

import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;

import javax.swing.RowFilter;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Keeps the event tables in step with the call data: the main table shows the call model through
 * a proxy model whose table events are fired only once the filter has been brought up to date for
 * a change, and the deleted-events model is told of the rows a change moved to or from it.
 */
public class TableController implements ModelFilterChangeListener {

    private final SampleCallModel sampleCallModel;
    private final SampleCallModel deletedCallModel;
    private final ProxySampleCallModel proxy = new ProxySampleCallModel();
    private TableRowSorter<SampleCallModel> rowSorter;

    public TableController(SampleCallModel sampleCallModel, SampleCallModel deletedCallModel) {
        this.sampleCallModel = sampleCallModel;
        this.deletedCallModel = deletedCallModel;
        // columns added to the call model (rules, regions ...) show in the proxy too, and so do
        // rows it updates outside a change of the data (rule results, notes); the rows of a change
        // are passed on by callDataChanged, once the sorter's filter knows of them
        sampleCallModel.addTableModelListener(e -> {
            // HEADER_ROW marks a structure change. The proxy refires it so the table rebuilds its
            // columns.
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                proxy.fireTableStructureChanged();
            } else if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() <= e.getLastRow()
                    && e.getLastRow() != Integer.MAX_VALUE && !sampleCallModel.isFiringChange()) {
                // The event is rebuilt with the proxy as its source, because the table listens to
                // the proxy.
                proxy.fireTableChanged(new TableModelEvent(proxy, e.getFirstRow(), e.getLastRow(), e.getColumn()));
            }
        });
    }

    /** The model the main event table shows: the call model's cells, with events fired here. */
    public TableModel getProxySampleCallModel() {
        return proxy;
    }

    /** The sorter of the main event table; filter changes are applied to it. */
    public void setRowSorter(TableRowSorter<SampleCallModel> rowSorter) {
        this.rowSorter = rowSorter;
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> filter) {
        // Before setRowSorter is called, filter changes are ignored.
        if (rowSorter != null) {
            rowSorter.setRowFilter(filter);
        }
    }

    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        // When all the data changed, both models refresh everything and no row events are sent.
        if (event.isAll()) {
            proxy.fireTableDataChanged();
            deletedCallModel.fireTableDataChanged();
            return;
        }
        if (!event.getChange().isEmpty()) {
            // A move, or more than one inserted or removed row, becomes one full data change.
            // fireEventsLike describes at most one inserted or removed row.
            if (event.getChange().moved || event.getChange().added.size() + event.getChange().removed.size() > 1) {
                proxy.fireTableDataChanged();
            } else {
                // At this point added and removed hold at most one row between them.
                proxy.fireEventsLike(event.getChange());
            }
        }
        if (!event.getDelChange().isEmpty()) {
            // The deleted-events model turns its own change into table events.
            deletedCallModel.fireTableEventsForChange(event.getDelChange());
        }
    }

    /** The call model's cells under table events of its own. */
    private class ProxySampleCallModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return sampleCallModel.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return sampleCallModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return sampleCallModel.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return sampleCallModel.getColumnClass(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            return sampleCallModel.getValueAt(row, column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return sampleCallModel.isCellEditable(row, column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            sampleCallModel.setValueAt(value, row, column);
        }

        void fireEventsLike(SampleCallData.Change change) {
            if (change.added.size() == 1) {
                int row = change.added.iterator().next();
                fireTableRowsInserted(row, row);
            } else if (change.removed.size() == 1) {
                // removed is keyed by row index, and only the key is needed here.
                int row = change.removed.keySet().iterator().next();
                fireTableRowsDeleted(row, row);
            }
            // Each modified row gets its own update event, fired after any insert or delete.
            for (int row : change.modified) {
                fireTableRowsUpdated(row, row);
            }
        }
    }
}
