/*
 * Maps each call type, chromosome and call index to the model row that holds that call, for rows
 * visible through a RowSorter. The constructor and update() rebuild this snapshot by walking the
 * sorter's view rows and skipping SV events. Lookups read only the snapshot, so update() must run
 * again after the sorter's rows or the model change.
 */
package bd.nexus.view.cn.drilldown.tracks;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.EnumMap;
import java.util.HashMap;

import javax.swing.RowSorter;

public class CallIndexCache {
    private RowSorter<SampleCallModel> filteredRows;
    SampleCallModel model;
    /**
     * Call type, then chromosome, then call index, leading to the model row index.
     */
    private EnumMap<CallDetails.CallType, HashMap<Integer, HashMap<Integer, Integer>>> callToRowIndexes;

    public CallIndexCache(RowSorter<SampleCallModel> filteredRows) {
        this.filteredRows = filteredRows;
        // The model is taken from the sorter once, and update() reads row details from it.
        model = filteredRows.getModel();
        update();
    }

    public void update() {
        callToRowIndexes = new EnumMap<CallDetails.CallType, HashMap<Integer, HashMap<Integer, Integer>>>(CallDetails.CallType.class);
        for (CallDetails.CallType callType : CallDetails.CallType.values()) {
            // Every call type gets an empty map, so lookups never find a null per-type map.
            callToRowIndexes.put(callType, new HashMap<Integer, HashMap<Integer,Integer>>());
        }
        // Only view rows are walked, so rows the sorter filters out are absent and count as not
        // included.
        for (int i = 0; i < filteredRows.getViewRowCount(); i++) {
            int modelIndex = filteredRows.convertRowIndexToModel(i);
            if (!model.isSvEvent(modelIndex)) {
                CallDetails callDetails = model.getDetail(modelIndex);
                HashMap<Integer, HashMap<Integer, Integer>> chrToIndexMap = callToRowIndexes.get(callDetails.callType);
                HashMap<Integer, Integer> callIndexToRowIndex = chrToIndexMap.get(callDetails.region.chromosome());
                if (callIndexToRowIndex == null) {
                    callIndexToRowIndex = new HashMap<Integer, Integer>();
                    chrToIndexMap.put(callDetails.region.chromosome(), callIndexToRowIndex);
                }
                // The stored value is the model index, not the view index. A repeated call index
                // on the same type and chromosome keeps the last view row seen.
                callIndexToRowIndex.put(callDetails.callIndex, modelIndex);
            }
        }
    }

    /**
     * True only when update() found a visible, non-SV row for that call.
     */
    public boolean includeCall(CallDetails.CallType callType, int chrom, int callIndex) {
        HashMap<Integer, HashMap<Integer,Integer>> chrToIndexMap = callToRowIndexes.get(callType);
        HashMap<Integer, Integer> callIndexToRowIndex = chrToIndexMap.get(chrom);
        if (callIndexToRowIndex == null)
            return false;
        if (!callIndexToRowIndex.containsKey(callIndex))
            return false;
        return true;
    }

    /**
     * Returns the model row index stored by update(), or -1 when the chromosome or the call index
     * is unknown.
     */
    public int getRowIndexForCall(CallDetails.CallType callType, int chrom, int callIndex) {
        HashMap<Integer, HashMap<Integer,Integer>> chrToIndexMap = callToRowIndexes.get(callType);
        HashMap<Integer, Integer> callIndexToRowIndex = chrToIndexMap.get(chrom);
        if (callIndexToRowIndex == null)
            return -1;
        Integer rowIndex = callIndexToRowIndex.get(callIndex);
        if (rowIndex == null) {
            return -1;
        }
        return rowIndex;
    }
}
