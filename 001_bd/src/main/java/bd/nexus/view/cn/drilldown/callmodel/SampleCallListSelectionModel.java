/*
 * Keeps selection state in view-row indices, as a JTable with a RowSorter does, and adds methods
 * that translate to and from model rows through that sorter. Model-index queries convert each
 * selected view row, and model-index updates convert each model row back to the view before
 * selecting it.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;

public class SampleCallListSelectionModel extends DefaultListSelectionModel {

    private RowSorter<TableModel> converter;

    public SampleCallListSelectionModel(RowSorter converter) {
        this.converter = converter;
    }
    
    private int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
    
    
    /**
     * Scans from the lowest to the highest selected view row and converts each selected one. The
     * result therefore follows view order: with view rows 1 and 3 selected, it holds their model
     * rows in that order.
     */
    public int[] getSelectedModelIndexes() {
        if (isSelectionEmpty()) {
            return new int[0];
        }
        int minIndex = getMinSelectionIndex();
        int maxIndex = getMaxSelectionIndex();
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < maxIndex - minIndex + 1; i++) {
            int v = minIndex + i;
            if (isSelectedIndex(v)) {
                result.add(convertRowIndexToModel(v));
            }
        }
        return toIntArray(result);
    }
    
    /**
     * A model row that is filtered out converts to -1, and isSelectedIndex(-1) returns false.
     */
    public boolean isSelectedModelIndex(int index) {
        int view = converter.convertRowIndexToView(index);
        return isSelectedIndex(view);
    }

    public int getAnchorSelectionModelIndex() {
        int view = getAnchorSelectionIndex();
        // An anchor that is unset or past the visible rows gives -1.
        if (view < 0 || view >= converter.getViewRowCount()) {
            return -1;
        }
        return convertRowIndexToModel(view);
    }
    public void setModelSelectionInterval(int start, int end) {
        clearSelection();
        addModelSelectionInterval(start, end);
    }
    public void addModelSelectionInterval(int start, int end) {
        int min = Math.min(start, end);
        int max = Math.max(start, end);
        // Each model row is converted on its own, because a contiguous model range can be
        // scattered in the view. Rows filtered out convert to -1, which addSelectionInterval
        // ignores.
        for (int i = min; i <= max; i++) {
            int viewselection = converter.convertRowIndexToView(i);
            addSelectionInterval(viewselection, viewselection);
        }
    }
    
    
    public int getLeadSelectionModelIndex() {
        int view = getLeadSelectionIndex();
        // A lead that is unset or past the visible rows gives -1.
        if (view < 0 || view >= converter.getViewRowCount()) {
            return -1;
        }
        return convertRowIndexToModel(view);
    }
    
    public int convertRowIndexToModel(int v) {
        return converter.convertRowIndexToModel(v);
    }
}
