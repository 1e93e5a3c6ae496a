/*
 * Shows each event's variant interpretation as text, read by model row through the call data
 * controller or straight from an SV event's details, with an empty string when none is set. As a
 * table model listener it turns each change into view coordinates and repaints only the affected
 * cells, or the whole column strip, without the table reloading any data.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

/**
 * The latest variant interpretation of each event. It listens to the call model so that the
 * cells of rows whose interpretation changed are repainted.
 */
public class VariantInterpretationColumn extends DataColumn<String> implements TableModelListener {

    private final CallDataController callDataController;
    private final JTable table;

    public VariantInterpretationColumn(String name, TableColumn column, CallDataController callDataController, JTable table) {
        super(column, String.class);
        this.callDataController = callDataController;
        this.table = table;
        column.setIdentifier(name);
        column.setHeaderValue(name);
    }

    @Override
    public String getValueAt(int rowIndex) {
        return text(callDataController.getEventDetail(rowIndex));
    }

    @Override
    public String getValueAt(SvEventDetails eventDetails) {
        return text(eventDetails);
    }

    private static String text(EventDetails details) {
        Notes interpretation = details.getVariantInterpretation();
        return interpretation == null ? "" : interpretation.toString();
    }

    /** Repaints this column's cells of the rows that changed (the whole column for other changes). */
    @Override
    public void tableChanged(TableModelEvent e) {
        // A hidden column converts to -1 and an empty table has no cell to measure, so both cases
        // return without repainting.
        int viewColumn = table.convertColumnIndexToView(column.getModelIndex());
        if (viewColumn < 0 || table.getRowCount() == 0) {
            return;
        }
        // Cell-by-cell repaint needs an update with bounded rows (neither HEADER_ROW nor the
        // all-rows MAX_VALUE) and a sorter to map model rows to view rows; e.g. rows 4 to 6
        // repaint three cells, skipping rows filtered out (view index -1).
        if (e != null && e.getType() == TableModelEvent.UPDATE && e.getFirstRow() >= 0
                && e.getLastRow() != Integer.MAX_VALUE && table.getRowSorter() != null) {
            for (int row = e.getFirstRow(); row <= e.getLastRow() && row < table.getRowSorter().getModelRowCount(); row++) {
                int viewRow = table.convertRowIndexToView(row);
                if (viewRow >= 0) {
                    table.repaint(table.getCellRect(viewRow, viewColumn, true));
                }
            }
        } else {
            // Row 0's cell gives the column's x and width, stretched over the table's full height.
            Rectangle columnRect = table.getCellRect(0, viewColumn, true);
            table.repaint(columnRect.x, 0, columnRect.width, table.getHeight());
        }
    }
}
