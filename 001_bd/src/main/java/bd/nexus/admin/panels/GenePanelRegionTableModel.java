/*
 * Holds the rows of one gene panel for a JTable and turns cell edits into new row objects. Label
 * and min read are the only editable cells, and only when setEditable(true) was called. Every
 * structural change fires a table event, which the owning editor treats as an edit unless it is
 * refilling. Row indexes here are model indexes; callers with a sorted view must convert first.
 */
package bd.nexus.admin.panels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * The rows of one gene panel as the admin panel editor shows them. Label and minimum read count
 * can be edited in place when the model is editable; symbols change only through validation.
 */
public class GenePanelRegionTableModel extends AbstractTableModel {
    /**
     * The column indexes match the order of COLUMNS.
     */
    static final int LABEL = 0;
    static final int SYMBOL = 1;
    static final int REGION = 2;
    static final int TRANSCRIPTS = 3;
    static final int MIN_READ = 4;
    private static final String[] COLUMNS = {"Label", "Gene or Region", "Region", "Transcripts", "Min Read"};

    private final List<LoadedGenePanelRow> rows = new ArrayList<>();
    private boolean editable;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setRows(List<LoadedGenePanelRow> newRows) {
        rows.clear();
        rows.addAll(newRows);
        // Fires a full data change; the owning editor sets its loading flag so that a refill is
        // not committed as an edit.
        fireTableDataChanged();
    }

    /** The rows, in table order. */
    public List<LoadedGenePanelRow> getRowsRaw() {
        // A new list, so the caller can keep it while this model changes.
        return new ArrayList<>(rows);
    }

    public LoadedGenePanelRow getRow(int row) {
        return rows.get(row);
    }

    public void addRows(List<LoadedGenePanelRow> added) {
        if (!added.isEmpty()) {
            int first = rows.size();
            rows.addAll(added);
            fireTableRowsInserted(first, rows.size() - 1);
        }
    }

    /** Removes the rows at the (model) indexes. */
    public void removeRows(int[] modelRows) {
        // The indexes are sorted on a clone, so the caller's array is untouched. Removing from the
        // highest index down keeps the lower ones valid: [3, 1] removes row 3, then row 1.
        int[] sorted = modelRows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        fireTableDataChanged();
    }

    /** Replaces the row at index by the given rows (a symbol may match several regions). */
    public void replaceRow(int index, List<LoadedGenePanelRow> replacement) {
        rows.remove(index);
        // Replacing row 2 of 5 with two rows leaves 6 rows, the new ones at 2 and 3.
        rows.addAll(index, replacement);
        fireTableDataChanged();
    }

    /** Whether a row has the symbol (any case) and exactly that region. */
    public boolean containsNameAndRegion(String symbol, ChromosomeRegion region) {
        for (LoadedGenePanelRow r : rows) {
            // A null region never matches.
            if (r.getSymbol().equalsIgnoreCase(symbol) && region != null && region.equals(r.getExplicitRegion())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Declaring Double lets the table edit and sort the min read as a number.
        return column == MIN_READ ? Double.class : String.class;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return editable && (column == LABEL || column == MIN_READ);
    }

    @Override
    public Object getValueAt(int row, int column) {
        LoadedGenePanelRow r = rows.get(row);
        switch (column) {
            case LABEL:
                return r.getLabel();
            case SYMBOL:
                return r.getSymbol();
            case REGION:
                // Rows without an explicit region show an empty cell.
                return r.getExplicitRegion() == null ? "" : r.getExplicitRegion().toString();
            case TRANSCRIPTS:
                return String.join(", ", r.getTranscripts());
            default:
                // Only MIN_READ falls through to the default.
                return r.getCoverageThreshold();
        }
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        LoadedGenePanelRow r = rows.get(row);
        LoadedGenePanelRow changed;
        if (column == LABEL) {
            // A null or blank label falls back to the row's symbol.
            String label = value == null ? "" : value.toString().trim();
            changed = new LoadedGenePanelRow(label.isEmpty() ? r.getSymbol() : label, r.getSymbol(), r.getExplicitRegion(),
                    r.getTranscripts(), r.getExons(), r.getCoverageThreshold());
        } else if (column == MIN_READ) {
            // A null value becomes 0, and negatives are clamped, so an entry of -5 is stored as 0.
            double minRead = value == null ? 0d : Math.max(0d, ((Number) value).doubleValue());
            changed = new LoadedGenePanelRow(r.getLabel(), r.getSymbol(), r.getExplicitRegion(), r.getTranscripts(),
                    r.getExons(), minRead);
        } else {
            return;
        }
        // Only a row that differs by equals replaces the old one and fires an event, so a no-op
        // edit is not committed.
        if (!changed.equals(r)) {
            rows.set(row, changed);
            fireTableRowsUpdated(row, row);
        }
    }
}
