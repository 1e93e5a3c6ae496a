/*
 * Builds a single-selection, sortable table of one sample's calls, with copy-number rows first and
 * zygosity rows after, and shows each call's classification and notes from two note lists loaded
 * from the sample. The row list is filled once in the constructor. findRowIndex, getRegionAt and
 * selectModelTableRow all work in model indices, and only selectModelTableRow converts to the
 * sorted view order. saveNotes writes a list to the sample, replaces the cached copy and has the
 * table reread its cells. A note belongs to a call only when its region equals the call's region,
 * searched in the list for the call's type.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.Pair;

/**
 * The table of a sample's calls: copy-number calls ("cn") then zygosity calls ("loh"), each with
 * its region and the classification and notes kept in the sample's notes files ("call notes" and
 * "zygosity notes").
 */
public class SingleSampleCallsPanel extends JPanel {

    private static final String CN = "cn";
    private static final String LOH = "loh";
    private static final String CN_NOTES = "call notes";
    private static final String LOH_NOTES = "zygosity notes";

    private final Sample sample;
    private final OrganismInfo organism;
    private final String[] classificationValues;
    /**
     * Model order is every "cn" call followed by every "loh" call. It is never changed after
     * construction, so an index from findRowIndex stays valid for this panel.
     */
    private final List<Row> rows = new ArrayList<>();
    private final CallsModel model = new CallsModel();
    private final JTable table = new JTable(model);
    private ValuedRegionList<CallInfo> cnNotes;
    private ValuedRegionList<CallInfo> lohNotes;

    private static final class Row {
        final String type;
        final ValuedRegion<Integer> call;

        Row(String type, ValuedRegion<Integer> call) {
            this.type = type;
            this.call = call;
        }
    }

    public SingleSampleCallsPanel(Sample sample, OrganismInfo organism, ValuedGenome<Integer> cnCalls,
                                  ValuedGenome<Integer> snpCalls, String[] classificationValues) {
        super(new BorderLayout());
        this.sample = sample;
        this.organism = organism;
        // The array is cloned here and again in getClassificationValues, so a caller changing its
        // own array cannot change the choices the panel holds.
        this.classificationValues = classificationValues.clone();
        for (ValuedRegion<Integer> c : cnCalls.allRegions()) {
            rows.add(new Row(CN, c));
        }
        // With no zygosity calls (null), the table holds copy-number rows only.
        if (snpCalls != null) {
            for (ValuedRegion<Integer> c : snpCalls.allRegions()) {
                rows.add(new Row(LOH, c));
            }
        }
        Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> notes = getNotes();
        cnNotes = notes.first;
        lohNotes = notes.second;
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Once the user sorts a column, view rows no longer match model rows, which is why
        // selectModelTableRow converts indices.
        table.setAutoCreateRowSorter(true);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /** The classifications a call can be given. */
    public String[] getClassificationValues() {
        return classificationValues.clone();
    }

    /** The index of the first call of eventType ("cn" or "loh") overlapping region, or -1. */
    public int findRowIndex(ChromosomeRegion region, String eventType) {
        // This is a linear scan in model order, so the first matching call in allRegions order
        // wins. For example, a "loh" query overlapping two zygosity calls returns the earlier one,
        // and copy-number rows are never returned for it.
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            if (r.type.equals(eventType) && r.call.getRegion().overlaps(region)) {
                return i;
            }
        }
        return -1;
    }

    public ChromosomeRegion getRegionAt(int index) {
        return rows.get(index).call.getRegion();
    }

    /** Selects the call with the given index and scrolls it into view. */
    public void selectModelTableRow(int index) {
        // Without this conversion a sorted table would select the wrong call. For example, if
        // model row 5 is shown third after sorting, view becomes 2.
        int view = table.convertRowIndexToView(index);
        table.getSelectionModel().setSelectionInterval(view, view);
        // The cell of column 0, including spacing, is scrolled into the viewport of the scroll
        // pane the table sits in.
        table.scrollRectToVisible(table.getCellRect(view, 0, true));
    }

    /** The copy-number and the zygosity call notes, as saved in the sample. */
    public Pair<ValuedRegionList<CallInfo>, ValuedRegionList<CallInfo>> getNotes() {
        return Pair.create(sample.load(CN_NOTES, CallInfo.deColumnizer(organism), organism),
                sample.load(LOH_NOTES, CallInfo.deColumnizer(organism), organism));
    }

    /** Saves the copy-number and/or zygosity call notes (null leaves that file as it is). */
    public void saveNotes(ValuedRegionList<CallInfo> cn, ValuedRegionList<CallInfo> loh) {
        // A null list leaves both the file and the cached list untouched.
        if (cn != null) {
            sample.save(CN_NOTES, CallInfo.HEADER, cn, CallInfo.columnizer);
            cnNotes = cn;
        }
        if (loh != null) {
            sample.save(LOH_NOTES, CallInfo.HEADER, loh, CallInfo.columnizer);
            lohNotes = loh;
        }
        // The rows are unchanged; this only makes the Classification and Notes cells reread the
        // cached lists.
        model.fireTableDataChanged();
    }

    /** The notes of a call: those whose region equals the call's, else none. */
    private CallInfo infoOf(Row r) {
        // The list is chosen by call type and then scanned per cell, so each Classification or
        // Notes cell costs one pass. Region equality is exact, so a note saved for a slightly
        // different region does not show.
        for (ValuedRegion<CallInfo> n : CN.equals(r.type) ? cnNotes : lohNotes) {
            if (n.getRegion().equals(r.call.getRegion())) {
                return n.getValue();
            }
        }
        return null;
    }

    private class CallsModel extends AbstractTableModel {
        private final String[] columns = {"Event", "Chromosome Region", "Classification", "Notes"};

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Row r = rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // The integer call value is named by the dictionary of its own type.
                    return CN.equals(r.type) ? CallConstants.getCallValueName(r.call.getValue())
                            : SNPSegConstants.getAlleleCallValueName(r.call.getValue());
                case 1:
                    return r.call.getRegion().toString();
                default:
                    CallInfo info = infoOf(r);
                    // The default case serves columns 2 and 3. When a call has no note, both cells
                    // show an empty string.
                    return info == null ? "" : columnIndex == 2 ? info.classification : info.notes;
            }
        }
    }
}
