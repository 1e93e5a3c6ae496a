/*
 * Scores a copy-number event for maternal versus paternal origin, using the ParentOfOriginProbs
 * tables on top of logic inherited from ParentOfOriginProbeEvaluator. computeEventLogProbs picks
 * the table or tables by whether the event type has BAF imbalance and passes them to the inherited
 * computeEventProbsForModel. computeProbeProbs answers a per-probe query against a given table
 * through TrioGtProbabilityLookup and the inherited parentGtPriors. makeParentOfOrigin wraps the
 * finished inference in a result object.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class ParentOfOriginStandardProbeEvaluator extends ParentOfOriginProbeEvaluator<ParentOfOriginProb> {

    ParentOfOriginStandardProbeEvaluator(ArrayList<ParentOfOriginBafs> bafsList, Map<ParentsGt, Double> parentGtPriors) {
        super(bafsList, parentGtPriors);
    }

    @Override
    DeNovoParentOfOrigin makeParentOfOrigin(Inference inference, BigDecimal bayesFactorMatVsPat,
            ProbesSummary probesSummary, Set<LinkedRelationship> parentsPresent) {
        // With fewer than two entries in parentsPresent (one parent or none), the result is the
        // presumed de novo subtype; with both parents it is a plain DeNovoParentOfOrigin.
        if (parentsPresent.size() < 2) {
            return new PresumedDeNovoParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
        } else {
            return new DeNovoParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
        }
    }

    @Override
    EventResult computeEventLogProbs(ParentOfOriginEventType eventType, ArrayList<ParentOfOriginProbes> probesList,
            TreeMap<Integer, Integer> excludedRegions) {
        // Imbalance events are scored under both the iso and het tables, each a full pass over
        // probesList, and the two results are merged; all other events use the homozygous table
        // alone.
        if (eventType.hasBafImbalance()) {
            EventResult isoResult = computeEventProbsForModel(eventType, probesList, excludedRegions,
                    ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_ISO_IMBALANCE);
            EventResult hetResult = computeEventProbsForModel(eventType, probesList, excludedRegions,
                    ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_HET_IMBALANCE);
            return combineImbalanceIsoHetResult(isoResult, hetResult);
        } else {
            return computeEventProbsForModel(eventType, probesList, excludedRegions,
                    ParentOfOriginProbs.PROB_PROBAND_GIVEN_PARENTS_HOMOZYGOUS);
        }
    }

    /**
     * Adds the two models' maternal values and their paternal values, then keeps the probe details
     * of whichever model contributes more to the winning side. For example, iso 0.3/0.1 and het
     * 0.2/0.4 give 0.5/0.5; that tie leaves favorsMat false, paternal decides, 0.1 < 0.4, so het's
     * details are kept.
     */
    private EventResult combineImbalanceIsoHetResult(EventResult isoResult, EventResult hetResult) {
        BigDecimal matProbIso = isoResult.getEventMatProb();
        BigDecimal patProbIso = isoResult.getEventPatProb();
        BigDecimal matProbHet = hetResult.getEventMatProb();
        BigDecimal patProbHet = hetResult.getEventPatProb();
        BigDecimal matP = matProbIso.add(matProbHet);
        BigDecimal patP = patProbIso.add(patProbHet);
        boolean favorsMat = matP.compareTo(patP) > 0;
        boolean favorsIso;
        if (favorsMat) {
            favorsIso = matProbIso.compareTo(matProbHet) > 0;
        } else {
            favorsIso = patProbIso.compareTo(patProbHet) > 0;
        }
        List<ProbeInfo> probeInfos;
        ProbesSummary probesSummary;
        // A tie in either comparison selects the het result.
        if (favorsIso) {
            probeInfos = isoResult.getProbeInfos();
            probesSummary = isoResult.getProbesSummary();
        } else {
            probeInfos = hetResult.getProbeInfos();
            probesSummary = hetResult.getProbesSummary();
        }
        return new EventResult(matP, patP, probeInfos, probesSummary);
    }

    @Override
    ParentProbs computeProbeProbs(
            ParentOfOriginEventType eventType, Map<TrioGt, ParentOfOriginProb> probandGivenParents,
            ProbeGt probandGenotype, ProbeGt motherGenotype, ProbeGt fatherGenotype) {

        // This evaluates to 125.0 and is passed unchanged to both lookups.
        double nPossibleTrios = Math.pow(5, 3);

        // The argument order here is proband, mother, father, unlike mother, father, proband in
        // addTrioProb. The method reference picks which column of each table entry this lookup
        // reads.
        double maternalP = TrioGtProbabilityLookup.lookupProbability(probandGenotype, motherGenotype, fatherGenotype, ParentOfOriginProb::getMaternal, parentGtPriors,
                probandGivenParents, nPossibleTrios);

        double paternalP = TrioGtProbabilityLookup.lookupProbability(probandGenotype, motherGenotype, fatherGenotype, ParentOfOriginProb::getPaternal, parentGtPriors,
                probandGivenParents, nPossibleTrios);

        return new ParentProbs(maternalP, paternalP);
    }

}
