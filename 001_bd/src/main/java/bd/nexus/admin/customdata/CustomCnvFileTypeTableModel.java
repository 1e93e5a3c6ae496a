/*
 * Backs the custom CNV file type table with one CustomCnvFileTypeInfo per row. Columns 0 to 6 show
 * the type's name and column settings as strings, and columns 7 and 8 show its sample-type and
 * sample counts. Every mutation, edits included, replaces whole row objects and fires a full
 * data-changed event, which the owning panel uses to track unsaved changes.
 */
package bd.nexus.admin.customdata;

import bd.domainentities.CustomFileType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * TableModel for custom CNV
 */
class CustomCnvFileTypeTableModel extends AbstractTableModel {

    /**
     * Nine headers; their order must match the getValueAt switch and the seven editable positions
     * that setValueAt rebuilds.
     */
    private static final String[] columnHeaders = {"Name", CustomFileType.CHROMOSOME(),
            CustomFileType.START(), CustomFileType.END(), CustomFileType.LOG2RATIO(),
            CustomFileType.B_ALL_FREQ(), CustomFileType.STRUCTURE(), "Sample Types", "Samples"};

    private List<CustomCnvFileTypeInfo> rows = new ArrayList<>();
    private boolean refreshing;

    void updateRows(List<CustomCnvFileTypeInfo> newRows) {
        rows.clear();
        rows.addAll(newRows);
        fireTableDataChanged();
    }

    void addEmptyRow() {
        CustomFileType newType = CustomFileType.createEmpty();
        rows.add(new CustomCnvFileTypeInfo(newType, 0, 0));
        fireTableDataChanged();
    }

    /**
     * Expects a valid index; the panel passes the selected row and enables removal only when
     * exactly one row is selected.
     */
    void removeRow(int row) {
        rows.remove(row);
        fireTableDataChanged();
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        // The type is rebuilt, not changed in place: all seven string columns are copied, the
        // edited one is overwritten, and createFromArray makes a new CustomFileType. Editing the
        // Name of row 2 from X to Y keeps its other six values. The replacement row carries zero
        // counts until the next reload.
        String[] values = new String[7];
        for (int i = 0; i <= 6; i++) {
            values[i] = getValueAt(row, i).toString();
        }
        values[column] = value.toString();
        CustomFileType modified = CustomFileType.createFromArray(values);
        rows.remove(row);
        rows.add(row, new CustomCnvFileTypeInfo(modified, 0, 0));
        fireTableDataChanged(); // replace the row with a CustomFileType rebuilt from the edited values
    }

    CustomFileType getCustomType(int row) {
        return rows.get(row).customFileType;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnHeaders.length;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CustomCnvFileTypeInfo typeAndUsages = rows.get(row); // get selected row
        switch (column) {
            case 0:
                return typeAndUsages.customFileType.name(); // for Name column, return the type's name
            case 1:
                return typeAndUsages.customFileType.chromosomeColumn();
            case 2:
                return typeAndUsages.customFileType.startColumn();
            case 3:
                return typeAndUsages.customFileType.endColumn();
            case 4:
                return typeAndUsages.customFileType.log2RatioColum();
            case 5:
                return typeAndUsages.customFileType.bAllFreqColumn();
            case 6:
                return typeAndUsages.customFileType.structure();
            case 7:
                return typeAndUsages.customNumberSampleTypes; // number of sample types
            case 8:
                return typeAndUsages.numberSamples; // number of samples
            default:
                throw new IllegalArgumentException("column " + column); // unknown column
        }
    }

    @Override
    public String getColumnName(int column) {
        return columnHeaders[column];
    }

    @Override
    public Class getColumnClass(int column) {
        return column <= 6 ? String.class : Integer.class; // return Int values at columns 7 + 8
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Count columns are never editable, no cell is editable while refreshing is set, and a
        // type already used by any sample is locked.
        if (refreshing || column >= 7) {
            return false;
        } else
            return rows.get(row).numberSamples == 0;
    }

    void setRefreshing(boolean value) {
        refreshing = value;
    }
}
