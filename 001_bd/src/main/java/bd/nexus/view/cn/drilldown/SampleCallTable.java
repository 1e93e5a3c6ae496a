package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.RowSorterEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

/**
 * The table of events of the sample review. Notes and audit logs are edited in the note editors
 * set here; the sorting follows the column preferences (when there are preferences) and sorting
 * by a header click is saved in them.
 */
public class SampleCallTable extends JXTable {

    private final PrefTree prefs;
    protected AbstractNoteEd noteEd;
    protected AbstractNoteEd auditLogEd;
    /** True while the sorting is set from the preferences, so that it is not written back. */
    private boolean applyingSorting;

    /**
     * @param prefs the preferences of the review; null when the sorting is not kept
     */
    public SampleCallTable(TableModel model, PrefTree prefs) {
        super(model);
        this.prefs = prefs;
        // Array values render as comma-separated text. Null renders as an empty cell.
        setDefaultRenderer(String[].class, new DefaultTableRenderer(
                value -> value instanceof Object[] ? Arrays.stream((Object[]) value).map(String::valueOf)
                        .collect(Collectors.joining(", ")) : value == null ? "" : value.toString()));
    }

    public void setNoteEd(AbstractNoteEd noteEd) {
        this.noteEd = noteEd;
    }

    public void setAuditLogEd(AbstractNoteEd auditLogEd) {
        this.auditLogEd = auditLogEd;
    }

    /** Sorts by the columns the preferences name, in their priority order (visible columns only). */
    public void applySortingFromPref() {
        // Nothing is applied without preferences or without a row sorter.
        if (prefs == null || getRowSorter() == null) {
            return;
        }
        List<ColumnPreference> sorted = prefs.getColumnLayout().stream()
                .filter(p -> p.getSortPriority() >= 0 && p.getSortOrder() != null && p.getSortOrder() != SortOrder.UNSORTED)
                .sorted(Comparator.comparingInt(ColumnPreference::getSortPriority))
                .collect(Collectors.toList());
        List<RowSorter.SortKey> keys = new ArrayList<>();
        for (ColumnPreference p : sorted) {
            // Columns missing from the column model are skipped, so fewer keys than preferences
            // may be set.
            TableColumn column = findColumn(p.getFullName());
            if (column != null) {
                keys.add(new RowSorter.SortKey(column.getModelIndex(), p.getSortOrder()));
            }
        }
        // Stops sorterChanged from saving back the sorting just read. The finally block clears the
        // flag even if setSortKeys throws.
        applyingSorting = true;
        try {
            getRowSorter().setSortKeys(keys);
        } finally {
            applyingSorting = false;
        }
    }

    private TableColumn findColumn(String identifier) {
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            // Identifiers are compared as strings, matching how sorterChanged saves them.
            if (identifier.equals(String.valueOf(column.getIdentifier()))) {
                return column;
            }
        }
        return null;
    }

    private TableColumn findColumnByModelIndex(int modelIndex) {
        for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
            TableColumn column = getColumnModel().getColumn(i);
            if (column.getModelIndex() == modelIndex) {
                return column;
            }
        }
        return null;
    }

    /** A header click sorts with the table's own sorter (any row sorter, not only JXTable's). */
    @Override
    public void toggleSortOrder(int columnIndex) {
        // Without JXTable's sort controller, the click goes straight to the installed sorter,
        // converted to the model index.
        if (isSortable() && getRowSorter() != null && !hasSortController()) {
            getRowSorter().toggleSortOrder(convertColumnIndexToModel(columnIndex));
        } else {
            super.toggleSortOrder(columnIndex);
        }
    }

    @Override
    public void resetSortOrder() {
        if (getRowSorter() != null && !hasSortController()) {
            // Null keys clear the sorting.
            getRowSorter().setSortKeys(null);
        } else {
            super.resetSortOrder();
        }
    }

    /** A sorting the user chose is kept in the preferences. */
    @Override
    public void sorterChanged(RowSorterEvent e) {
        // The table's own handling of the sorter event runs before the sorting is saved.
        super.sorterChanged(e);
        // Only order changes not made by applySortingFromPref are saved.
        if (prefs != null && !applyingSorting && e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED) {
            List<Pair<String, SortOrder>> sorting = new ArrayList<>();
            for (RowSorter.SortKey key : e.getSource().getSortKeys()) {
                TableColumn column = findColumnByModelIndex(key.getColumn());
                // Keys of columns missing from the column model, and UNSORTED keys, are dropped.
                if (column != null && key.getSortOrder() != SortOrder.UNSORTED) {
                    sorting.add(new Pair<>(String.valueOf(column.getIdentifier()), key.getSortOrder()));
                }
            }
            // An empty list is also saved, so clearing the sorting is kept too.
            prefs.updateColumnSorting(sorting);
        }
    }
}
