/*
 * Decides a filter action for sequence-variant events from their ClinVar entries, using two
 * preferences: an action per classification and a minimum review star rating per classification.
 * setPreference fills the inherited actionMap and the ratingsMap, and both must be set before
 * events are evaluated, because actionForSeqVar and checkForAction read them directly.
 * actionForEventDetails passes each variant to actionForSeqVar. That method collects one action
 * for each qualifying entry and reduces the list by precedence.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAEClinVar;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.ClinvarInterpretation;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.preferences.ClinVarClassificationRatingPrefValue;
import bd.nexus.view.preferences.ClinvarClassificationPrefValue;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ClinVarClassificationFilter extends TaggingPipelineNode<ClinvarClassificationPrefValue.ClinvarClassification>{

    /**
     * Minimum star rating per classification; an entry rated below the minimum for its
     * classification contributes no action.
     */
    private Map<ClinvarClassificationPrefValue.ClinvarClassification, Integer> ratingsMap;

    public ClinVarClassificationFilter(){

    }

    @Override
    public List<String> getPreferenceNames() {
        return Arrays.asList(
                "SEQVAR_CLINVAR_CLASSIFICATION_FILTERS",
                "SEQVAR_CLINVAR_CLASSIFICATION_RATINGS");
    }

    @Override
    public <T> void setPreference(String name, EventFilterPreference<T> pref) {
        // Names other than the two returned by getPreferenceNames are ignored, and each preference
        // replaces the whole map it feeds.
        if(name.equals("SEQVAR_CLINVAR_CLASSIFICATION_FILTERS")){
            ClinvarClassificationPrefValue classificationPrefValue = (ClinvarClassificationPrefValue) pref;
            actionMap = classificationPrefValue.getFilterActions();
        }
        if(name.equals("SEQVAR_CLINVAR_CLASSIFICATION_RATINGS")){
            ClinVarClassificationRatingPrefValue ratingsPrefValue = (ClinVarClassificationRatingPrefValue) pref;
            ratingsMap = ratingsPrefValue.getRatings();
        }
    }

    @Override
    FilterAction actionForEventDetails(EventDetails det) {
        // Events with no sequence variant always pass this node.
        IAEVariant seqVar = det.getSequenceVariant();
        if(seqVar != null){
            return actionForSeqVar(seqVar);
        }
        return FilterAction.PASS;
    }

    /**
     * If no entry yields an action, the action is the filter action for "Unclassified".
     * Otherwise the returned value is the strongest of all collected actions.  E.g., if there
     *   are entries such that one is "SHOW" and one is "REMOVE", the "SHOW" takes precedence.
     * Entries whose significance is not recognized count as "PASS".
     */
    private FilterAction actionForSeqVar(IAEVariant seqVar) {
        List<FilterAction> actions = new ArrayList<>();

        for(IAEClinVar entry: seqVar.getClinVar()){

            String significance = entry.getSignificance();
            // Entries without a review status get a null rating, which checkForAction never
            // accepts, so they add no action.
            Integer rating = entry.hasReviewStatus() ?
                             ClinvarInterpretation.computeNStars(entry.getReviewStatus()) : null;

            // Entries with no significance add nothing; if every entry is skipped this way, the
            // variant falls back to the Unclassified action.
            if(significance != null){

                //TODO: Check if this line of code can be omitted
                significance = SeqVarInterestLevels.uniformWordSeparators(significance).toLowerCase();
                // The lookup uses the significance after its separators are made uniform and it is
                // lowercased, so different spellings of the same term resolve to the same
                // classification.
                Optional<ClinvarClassificationPrefValue.ClinvarClassification> classification =
                        ClinvarClassificationPrefValue.ClinvarClassification.getClassificationForSignificance(significance);

                // An unrecognized significance still adds PASS, which keeps the list non-empty and
                // so blocks the Unclassified fallback.
                if(classification.isPresent()) {
                    checkForAction(classification.get(), rating).ifPresent(actions::add);
                } else {
                    //TODO: Find a better way of handling this
                    actions.add(FilterAction.PASS);
                }
            }
        }

        // Example: one entry rated 1 star against a minimum of 2, plus another entry with no
        // significance, leave the list empty and give the Unclassified action.
        if(actions.isEmpty()) {
            return actionMap.get(ClinvarClassificationPrefValue.ClinvarClassification.UNCLASSIFIED);
        } else if (actions.contains(FilterAction.SHOW)) {
            return FilterAction.SHOW;
        } else if (actions.contains(FilterAction.REMOVE)) {
            return FilterAction.REMOVE;
        } else {
            return FilterAction.PASS;
        }

    }

    private Optional<FilterAction> checkForAction(ClinvarClassificationPrefValue.ClinvarClassification classification, Integer rating){
        // The comparison is inclusive: 2 stars against a minimum of 2 yields the configured action
        // for that classification.
        Integer minRating = ratingsMap.get(classification);

        if(rating != null && rating >= minRating) return Optional.of(actionMap.get(classification));

        return Optional.empty();
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitClinVarClassificationFilter(this);
    }
}
