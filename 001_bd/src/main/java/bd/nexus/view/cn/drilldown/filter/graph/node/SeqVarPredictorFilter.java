/*
 * Decides, for each sequence-variant call, whether enough in-silico predictors rate it at or past
 * a chosen interest level, and sorts calls into include and exclude lists. Three preferences set
 * the state: a Required/Optional/Ignore role per predictor, an interest level per predictor, and a
 * minimum count. basicFilter asks exclude about each call. exclude walks every predictor named in
 * SeqVarInterestLevels and sends each by name to its own check. Each check ends in excludeCheck,
 * which compares positions in an ordered list. A minimum count of zero makes the node pass every
 * call through.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.BDIInSilico;
import bd.dbentities.io.iae.gson.BDIMetaLR;
import bd.dbentities.io.iae.gson.BDIMetaSVM;
import bd.dbentities.io.iae.gson.BDIMutAssessor;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.MutationAssessorHelper;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.InSilicoKeys;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.InSilicoInterestLevelPrefValue;
import bd.nexus.view.preferences.InSilicoPredictorPrefValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.cgh.model.OrganismInfo;

public class SeqVarPredictorFilter extends BasicPipelineNode implements PreferenceControlledNode {
    public static final String PREDICTOR_FILTER_ID = "SEQVAR_TRANSCRIPT_PREDICTOR_FILTERS";
    public static final String PREDICTOR_INTEREST_LEVEL_ID = "SEQVAR_TRANCRIPT_PREDICTOR_INTEREST_LEVELS";
    public static final String MINIMUM_COUNT_ID = "SEQVAR_TRANCRIPT_PREDICTOR_MINIMUM_COUNT";

    /**
     * Role of a predictor in exclude: a REQUIRED one that misses its level keeps the call at once,
     * an OPTIONAL one only adds to the count, and an IGNORE one is not evaluated and adds nothing.
     * Preference values are parsed with valueOf, so they must be the constant names, not the
     * display names.
     */
    public enum PredictorFilter {
        REQUIRED("Required", "This predictor must be included in minumum predictor count."),
        OPTIONAL("Optional", "This predictor will be considered in minimum predictor count."),
        IGNORE("Ignore", "This predictor will not be considered in minimum predictor count.");

        private String displayName;
        private String description;

        PredictorFilter(String name, String desc) {
            this.displayName = name;
            this.description = desc;
        }

        public String getDescription() {
            return this.description;
        }

        public String getName() {
            return this.displayName;
        }
    }

    /**
     * Role per predictor name. exclude reads an entry for every key of
     * SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS, so each of those names needs a role before
     * filtering.
     */
    private HashMap<String, PredictorFilter> predictorFilterMap = new HashMap<>();
    /**
     * Chosen interest level per predictor name, compared by list position in excludeCheck.
     */
    private HashMap<String, String> predictorInterestLevelMap = new HashMap<>();
    /**
     * Number of predictors that must reach their level for a call to be excluded; 0 switches
     * filtering off.
     */
    private Long minimumCount = 0L;
    private OrganismInfo organism;

    public void setOrganismInfo(final OrganismInfo info) {
        this.organism = info;
    }

    @Override
    public <T> T accept(final NodeVisitor<T> visitor) {
        return visitor.visitSeqVarPredictorFilter(this);
    }

    @Override
    public boolean mightFilterEvents() {
        return minimumCount > 0;
    }

    @Override
    public List<String> getPreferenceNames() {
        return Arrays.asList(PREDICTOR_FILTER_ID, PREDICTOR_INTEREST_LEVEL_ID, MINIMUM_COUNT_ID);
    }

    @Override
    public <T> void setPreference(final String name, final EventFilterPreference<T> pref) {
        if (name.equals(PREDICTOR_FILTER_ID)) {
            // Each preference replaces the whole map, so a predictor missing from the new value
            // loses its earlier role.
            predictorFilterMap.clear();
            InSilicoPredictorPrefValue propertyList = (InSilicoPredictorPrefValue)pref;
            for (NamedProperty<String> property : propertyList.getValue()) {
                // valueOf throws IllegalArgumentException for text that is not a constant name.
                predictorFilterMap.put(property.getName(), PredictorFilter.valueOf(property.get()));
            }
        }
        if (name.equals(PREDICTOR_INTEREST_LEVEL_ID)) {
            predictorInterestLevelMap.clear();
            InSilicoInterestLevelPrefValue propertyList = (InSilicoInterestLevelPrefValue)pref;
            for (NamedProperty<String> property : propertyList.getValue()) {
                predictorInterestLevelMap.put(property.getName(), property.get());
            }
        }
        if (name.equals(MINIMUM_COUNT_ID)) {
            minimumCount = (Long)pref.getValue();
        }
    }

    private boolean exclude(final CallDetails call) {
        if (minimumCount == 0) {
            // there is no minimum predictor count to consider
            return false;
        }

        // Calls without a sequence variant are always kept.
        if (call.sequenceVariant != null) {
            int countExclude = 0;
            for (String predictorName : SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.keySet()) {
                boolean exclude = false;
                boolean requireExclude = predictorFilterMap.get(predictorName).equals(PredictorFilter.REQUIRED);
                boolean ignorePass = predictorFilterMap.get(predictorName).equals(PredictorFilter.IGNORE);
                // Ignored predictors skip evaluation, so they neither add to the count nor block.
                if (!ignorePass) {
                    exclude = excludePredictor(predictorName, call);
                }
                countExclude = countExclude + (exclude ? 1 : 0);
                // A required predictor that misses its level ends the loop and keeps the call,
                // whatever the count. Example with minimum 2: PolyPhen Required and reached, SIFT
                // Optional and missed, FATHMM Optional and reached gives a count of 2, so the call
                // is excluded; had PolyPhen missed, the call would be kept.
                if (requireExclude && !exclude) {
                    return false;
                }
            }
            return countExclude >= minimumCount;
        } else {
            return false;
        }
    }

    private boolean excludePredictor(final String predictorName, CallDetails call) {
        BDIInSilico inSilico =  null;
        // An empty in-silico block is passed on as null, and the MetaSVM and MetaLR checks then
        // return false.
        if (!call.sequenceVariant.getInSilico().isEmpty()) {
            inSilico = call.sequenceVariant.getInSilico();
        }
        IAETranscript transcript = call.primaryTranscript;

        // Names must match the interest-level keys exactly; any other name falls through and never
        // counts.
        switch (predictorName) {
            case "PolyPhen":
                return excludePolyphen(transcript);
            case "SIFT":
                return excludeSift(transcript);
            case "FATHMM":
                return excludeFathmm(transcript);
            case "Mutation Assessor":
                return excludeMutAssessor(inSilico, transcript);
            case "MetaSVM":
                return excludeMetaSVM(inSilico);
            case "MetaLR":
                return excludeMetaLR(inSilico);
        }

        return false;
    }

    private boolean excludePolyphen(IAETranscript transcript) {
        String polyPhenPrediction = transcript.getPolyPhenPrediction();
        if (polyPhenPrediction != null) {
            // PolyPhen text is normalized and lower-cased, while SIFT is only
            // separator-normalized, so each must end up spelled exactly as in its interest-level
            // list.
            return excludeCheck("PolyPhen", SeqVarInterestLevels.uniformWordSeparators(polyPhenPrediction).toLowerCase());
        } else {
            return false;
        }
    }

    private boolean excludeSift(IAETranscript transcript) {
        String siftPrediction = transcript.getSiftPrediction();
        if (siftPrediction != null) {
            return excludeCheck("SIFT", SeqVarInterestLevels.uniformWordSeparators(siftPrediction));
        } else {
            return false;
        }
    }

    private boolean excludeFathmm(IAETranscript transcript) {
        String fathmmPrediction = transcript.getFathmmPrediction();
        if (fathmmPrediction != null) {
            return excludeCheck("FATHMM", InSilicoKeys.getFathmmKey(fathmmPrediction));
        } else {
            return false;
        }
    }

    private boolean excludeMutAssessor(BDIInSilico inSilico, IAETranscript transcript) {
        // Every Mutation Assessor prediction from the helper is tried, and one that reaches the
        // level is enough.
        List<String> mutAssessorsPreds = MutationAssessorHelper.getMutationAssessors(inSilico, transcript).stream().map(BDIMutAssessor::getPrediction).collect(Collectors.toList());
        for (String pred : mutAssessorsPreds) {
            if (excludeCheck("Mutation Assessor", InSilicoKeys.getMutAssessorKey(pred))) {
                return true;
            }
        }
        return false;
    }

    private boolean excludeMetaSVM(BDIInSilico inSilico) {
        if (inSilico != null) {
            List<BDIMetaSVM> metaSVMs = inSilico.getMetaSVMs();
            // Any single MetaSVM prediction at or past the level counts the predictor once; MetaLR
            // below works the same way.
            for (BDIMetaSVM metaSVM : metaSVMs) {
                if (excludeCheck("MetaSVM", InSilicoKeys.getMetaSVMKey(metaSVM.getPrediction()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean excludeMetaLR(BDIInSilico inSilico) {
        if (inSilico != null) {
            List<BDIMetaLR> metaLRs = inSilico.getMetaLRs();
            for (BDIMetaLR metaLR : metaLRs) {
                if (excludeCheck("MetaLR", InSilicoKeys.getMetaLRKey(metaLR.getPrediction()))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean excludeCheck(final String predictorName, final String prediction) {
        // A prediction whose position is at or after the chosen level's position counts as
        // reached. Example: with list [a, b, c] and chosen level b, maxIndex is 1, so b and c
        // return true and a returns false.
        List<String> interestLevels = SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.get(predictorName);
        int indexInList = interestLevels.indexOf(prediction);
        // Predictions that are not in the list never count.
        if (indexInList < 0) {
            return false;
        }
        // If the predictor has no chosen level, or its level is not in the list, indexOf gives -1
        // and every listed prediction counts as reached.
        int maxIndex = interestLevels.indexOf(predictorInterestLevelMap.get(predictorName));
        return indexInList >= maxIndex;
    }

    @Override
    Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        // Call indexes arrive under the key indexes. Each is looked up in the model and put into
        // exactly one of the two output lists, in input order.
        List<Integer> callIndexes = inputs.get("indexes");
        ArrayList<Integer> incl = new ArrayList<>(callIndexes.size());
        ArrayList<Integer> excl = new ArrayList<>(callIndexes.size());

        for (int detailIndex : callIndexes) {
            CallDetails callDetails = model.getDetail(detailIndex);
            if (exclude(callDetails)) {
                excl.add(detailIndex);
            } else {
                incl.add(detailIndex);
            }
        }

        HashMap<String, List<Integer>> output = new HashMap<>();
        output.put("include", incl);
        output.put("exclude", excl);
        return output;
    }
}
