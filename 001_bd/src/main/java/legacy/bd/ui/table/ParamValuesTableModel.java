/*
 * Shows a list of ParamValue as a Swing table model, one row per parameter in list order.
 */
package legacy.bd.ui.table;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Parameters as a two-column table: the name and the value, which can be edited while the model
 * is editable.
 */
public class ParamValuesTableModel extends AbstractTableModel
{
    private static final String[] COLUMNS = {"Parameter", "Value"};

    protected final List<ParamValue> params;
    private boolean editable = true;

    public ParamValuesTableModel(List<ParamValue> params)
    {
        // The list is copied, so rows stay fixed when the caller's list changes, while the
        // ParamValue objects are shared and edits change them.
        this.params = new ArrayList<>(params);
    }

    public ParamValue getAt(int row)
    {
        return params.get(row);
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public boolean isEditable()
    {
        return editable;
    }

    @Override
    public int getRowCount()
    {
        return params.size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        ParamValue pv = params.get(row);
        // Column 0 shows the display name, falling back to the name when there is none.
        if (column == 0)
            return pv.getDisplayName() == null ? pv.getName() : pv.getDisplayName();
        return pv.getValue();
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        // Only the value column can be edited, and only while editable is true.
        return editable && column == 1;
    }

    @Override
    public void setValueAt(Object value, int row, int column)
    {
        if (column != 1)
            return;
        params.get(row).setValue(value);
        // Firing the update makes listening tables repaint the edited cell; without it the new
        // value would not appear until another repaint.
        fireTableCellUpdated(row, column);
    }
}
