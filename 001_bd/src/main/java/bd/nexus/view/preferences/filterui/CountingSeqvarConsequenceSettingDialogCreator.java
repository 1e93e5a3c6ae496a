package bd.nexus.view.preferences.filterui;

import bd.dbentities.SeqVarConsequence;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.InputCachingGraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Container;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;

/**
 * Consequence filter dialog that adds, to each consequence label, how many input variants of the
 * node carry that consequence.
 */
public class CountingSeqvarConsequenceSettingDialogCreator extends SeqvarConsequenceSettingDialogCreator {
    /** the model for accessing the data */
    private FilterSampleCallModel model;
    /** the current evaluator for getting the graph results */
    private InputCachingGraphEvaluator evaluator;
    /** the counting map */
    private Map<String, Integer> consequenceCounts;

    public CountingSeqvarConsequenceSettingDialogCreator(PrefTree prefTree, SeqVarConsequenceFilter unit,
                                                         FilterSampleCallModel model, InputCachingGraphEvaluator evaluator,
                                                         NodeBypassController bypassController) {
        super(prefTree, unit, bypassController);
        this.model = model;
        this.evaluator = evaluator;
        // The map starts empty, so before makeContent has counted, getTextLabelForValue falls back
        // to the superclass label.
        consequenceCounts = new HashMap<>();
    }

    /**
     * Set up the counting map for all consequences including all consequence names
     */
    private void initializeCounts() {
        // Counts are rebuilt from zero on every makeContent, so opening the dialog again does not
        // double-count.
        consequenceCounts.clear();
        for (SeqVarConsequence consequence: JavaConversions.asJavaList(SeqVarConstants.getSeqVarConsequences())) {
            consequenceCounts.put(consequence.name(), 0);
        }
        // This bucket is for variants with no consequences, so they are still counted.
        consequenceCounts.put(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED(), 0);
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
     * Count the list of consequences in the call details
     * @param callDetails the detail to count
     */
    private void countDetail(CallDetails callDetails) {
        if (callDetails.callType == CallDetails.CallType.SEQVAR) {
            IAEVariant variant = callDetails.sequenceVariant;
            countConsequences(variant);
        }
    }

    /**
     * Write the consequence information into the count map
     * @param variant the variant event to count
     */
    private void countConsequences(IAEVariant variant) {
        Set<String> consequenceSet = variant.getDistinctConsequences();
        if (!consequenceSet.isEmpty()) {
            // A variant adds 1 to each distinct consequence it has. The totals can therefore
            // exceed the number of variants, for example one variant with two consequences adds 2.
            for (String consequence: consequenceSet) {
                // Only consequences registered in initializeCounts have a key. Any other name
                // unboxes null and throws a NullPointerException.
                int count = consequenceCounts.get(consequence);
                consequenceCounts.put(consequence, count + 1);
            }
        } else {
            int count = consequenceCounts.get(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED());
            consequenceCounts.put(SeqVarConstants.CONSEQUENCE_NONE_SPECIFIED(), count + 1);
        }
    }

    @Override
    protected String getTextLabelForValue(EventFilterPreferenceValue v) {
        /* add the event count to the information */
        if (consequenceCounts.keySet().contains(v.getName())) {
            int eventCount = consequenceCounts.get(v.getName());
            String prettyName = SeqVarInterestLevels.predictionOrConsequenceName(v.getName(), true);
            return String.format("%s (%d)", prettyName, eventCount);
        } else {
            return super.getTextLabelForValue(v);
        }
    }

    @Override
    public Container makeContent() {
        // This uses the input cached for the node's main input, so the counts show events reaching
        // this node before it filters. Counting happens before super.makeContent because the
        // labels read the counts.
        List<Integer> seqVarInputIndexes = evaluator.getCachedInput(unit, unit.getMainInputIdentifier());
        countIndexes(seqVarInputIndexes);
        return super.makeContent();
    }
}
