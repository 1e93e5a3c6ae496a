package bd.nexus.view.cn.drilldown.sidepanel;

import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.table.AbstractTableModel;

/**
 * Table model coordinating visual representation of guideline variants with those that were encountered in a sample's variant list.
 */
public class GuidelineVarsTableModel extends AbstractTableModel {
    private static final int NAME_COLUMN          = 0;
    private static final int DETECTED_COLUMN      = 1;
    private static final int NOT_DETECTED_COLUMN  = 2;

    private final GuidelineVarsTableData underlying;
    private final GuidelineVarsAuditModel auditModel;
    private final String[] columns = {"Guideline Variants", "Detected", "Not Detected"};
    private final SampleReviewPrivilegesState lockEditPrivs;

    /**
     * Set by edits in setValueAt; bulk edits made through consumeSelectedRows do not set it.
     */
    private boolean dirty;  // Value `true` definitely indicates that the current table values should be written upon save; the converse isn't necessarily true.

    GuidelineVarsTableModel(final GuidelineVarsTableData initData, final GuidelineVarsAuditModel auditModel,
                            final SampleReviewPrivilegesState lockEditPrivs) {
        this.underlying   = initData;
        this.lockEditPrivs  = lockEditPrivs;
        this.auditModel   = auditModel;
        this.dirty        = false;
    }

    /** Wrapper of underlying data object. */
    GuidelineVarsTableData getData() {
        return underlying;
    }

    /** Delegate to underlying data type */
    String getGuidelineName() {
        return underlying.getGuidelineName();
    }

    /** Value `true` indicates that this model has been edited and may be saved by user. */
   boolean isDirty() {
      return this.dirty;
   }

   void clearDirty() {
      this.dirty = false;
   }

    @Override
    public int getRowCount() {
        return underlying.getRows().size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        if (columnIndex == NAME_COLUMN) {
            // Rows are read by model index, so callers must convert view indices when the table is
            // sorted.
            return underlying.getRows().get(rowIndex).getName();
        } else if (columnIndex == DETECTED_COLUMN) {
            return underlying.getRows().get(rowIndex).isDetected();
        } else {
            // Any column index other than 0 or 1 is treated as the not-detected column.
            return underlying.getRows().get(rowIndex).isNotDetected();
        }
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
        // The row object is changed in place, so the shared GuidelineVarsTableData sees the edit
        // directly.
        GuidelineVarsRowData rowData = underlying.getRows().get(rowIndex);

        if (columnIndex == DETECTED_COLUMN) {
            rowData.setDetected((Boolean) aValue);
        } else if (columnIndex == NOT_DETECTED_COLUMN) {
            rowData.setNotDetected((Boolean) aValue);
        }

        // Edits to the name column are ignored; only the two flag columns are audited and mark the
        // model dirty.
        if (columnIndex != NAME_COLUMN) {
            auditModel.updateAudit(rowData);
            dirty = true;
            // A full data change event is fired, since other cells in the row may also need to be
            // redrawn.
            fireTableDataChanged();
        }
    }

   /**
    * Updates models "detected" value to be "true" on the selected rows.
    * <p>This automatically updates associated GUI listener (on parent panel).</p>
    * @param selectedModelRows Set of rows, assumed to be in terms of the underlying table model (complicated by sorting!)
    */
   void markSelectedRowsDetected(final int[] selectedModelRows) {
      // Only the detected flag is set; the not-detected flag is left as it was.
      consumeSelectedRows(selectedModelRows, (row) -> row.setDetected(true));
   }

   void markSelectedRowsNotDetected(final int[] selectedModelRows) {
      consumeSelectedRows(selectedModelRows, (row) -> row.setNotDetected(true));
   }

   /**
    * Indices must be model rows inside the range of the row list, or get throws. All affected rows
    * are audited together in one call after they have been changed.
    */
   private void consumeSelectedRows(final int[] selectedModelRows, final Consumer<GuidelineVarsRowData> consumer) {
      List<GuidelineVarsRowData> consumedRows = new ArrayList<>(selectedModelRows.length);
      List<GuidelineVarsRowData> allRows      = underlying.getRows();
      for (int selectedModelRow : selectedModelRows) {
         GuidelineVarsRowData consumedRow = allRows.get(selectedModelRow);
         consumer.accept(consumedRow);
         consumedRows.add(consumedRow);
      }
      auditModel.updateAudits(consumedRows);
      fireTableDataChanged(); // trigger redraw
   }

    @Override
    public String getColumnName(final int column) {
        return columns[column];
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int columnIndex) {
        // Column 0, the name, is never editable; the other columns are editable only while this
        // user holds the edit lock.
        return columnIndex != 0 && isEditable();
    }

    private boolean isEditable() {
        return lockEditPrivs.isLockedForEditByMe();
    }
}
