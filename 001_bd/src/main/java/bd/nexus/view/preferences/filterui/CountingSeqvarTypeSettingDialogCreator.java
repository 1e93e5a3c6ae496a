package bd.nexus.view.preferences.filterui;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.InputCachingGraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scala.collection.JavaConversions;

/**
 * Type filter dialog that adds, to each event type label, how many input calls of the node have
 * that type.
 */
public class CountingSeqvarTypeSettingDialogCreator extends SeqvarTypeSettingDialogCreator {
    /** the model for accessing the data */
    private FilterSampleCallModel model;
    /** the current evaluator for getting the graph results */
    private InputCachingGraphEvaluator evaluator;
    /** the counting map */
    private Map<Integer, Integer> callTypeCounts;
    /** the map for finding the code of the call type from the name */
    private Map<String, Integer> seqVarEventNames;

    public CountingSeqvarTypeSettingDialogCreator(PrefTree prefTree, SeqVarTypeFilter unit,
                                                  FilterSampleCallModel model, InputCachingGraphEvaluator evaluator,
                                                  NodeBypassController bypassController) {
        super(prefTree, unit, bypassController);
        this.model = model;
        this.evaluator = evaluator;
        callTypeCounts = new HashMap<>();
        seqVarEventNames = new HashMap<>();
        // The name-to-code table is built once, while the counts are reset per makeContent.
        initializeSeqVarEventNames();
    }

    /**
     * Set up the lookup tables for the counting map
     */
    private void initializeSeqVarEventNames() {
        for (SeqVarEvent sve: JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
           seqVarEventNames.put(sve.name(), sve.value());
        }
    }

    /**
     * Set up the counting map for all call types
     */
    private void initializeCounts() {
        callTypeCounts.clear();
        for (SeqVarEvent sve: JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents())) {
            callTypeCounts.put(sve.value(), 0);
        }
    }


    /**
     * Compile the counts from the call details and write them into the counting map
     *
     * @param seqVarIndexes the seqvar indexes computed by the chained node
     */
    private void countIndexes(List<Integer> seqVarIndexes) {
        initializeCounts();

        for (int index: seqVarIndexes) {
            CallDetails callDetails = model.getDetail(index);
            countDetail(callDetails);
        }
    }

    /**
     * Add a single call details entry to the count map
     *
     * @param callDetails single call details entry to count
     */
    private void countDetail(CallDetails callDetails) {
        if (callDetails.callType == CallDetails.CallType.SEQVAR) {
            // callDetails.value must be the code of a registered SeqVarEvent. An unknown code
            // unboxes null and throws a NullPointerException.
            int count = callTypeCounts.get(callDetails.value);
            callTypeCounts.put(callDetails.value, count + 1);
        }
    }

    @Override
    protected String getTextLabelForValue(EventFilterPreferenceValue v) {
        /* add the event count to the information */
        if (seqVarEventNames.keySet().contains(v.getName())) {
            // The label is looked up from name to code to count. A name known only by code in the
            // preference falls through to the superclass label.
            int eventValue = seqVarEventNames.get(v.getName());
            int eventCount = callTypeCounts.get(eventValue);
            return String.format("%s (%d)", v.getName(), eventCount);
        } else {
            return super.getTextLabelForValue(v);
        }
    }

    @Override
    public Container makeContent() {
        List<Integer> seqVarInputIndexes = evaluator.getCachedInput(unit, unit.getMainInputIdentifier());
        // Counting must come before super.makeContent so the labels include the counts.
        countIndexes(seqVarInputIndexes);
        return super.makeContent();
    }
}
