/*
 * Computes per-probe maternal and paternal likelihoods for uniparental disomy events by supplying
 * the UPD emission table to the shared parent-of-origin evaluator. computeEventLogProbs passes
 * that table to the base computation. computeProbeProbs uses the event type to choose between the
 * iso and het emission accessors. It reads them for each probe's proband, mother and father
 * genotypes, weighted by the parent genotype priors given at construction.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.LinkedRelationship;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * UPD probe evaluator: per-probe emission probabilities are looked up at the
 * trio parent GT level, using iso UPD emissions for iso UPD events and het UPD
 * emissions otherwise.
 */
class ParentOfOriginUpdProbeEvaluator extends ParentOfOriginProbeEvaluator<UpdEmissionProbs.EmissionProb> {

    ParentOfOriginUpdProbeEvaluator(
            ArrayList<ParentOfOriginBafs> bafsList,
            Map<ParentsGt, Double> parentGtPriors
    ) {
        // The BAF list and parent genotype priors are held by the base class; computeProbeProbs
        // reads parentGtPriors from there.
        super(bafsList, parentGtPriors);
    }

    @Override
    UpdParentOfOrigin makeParentOfOrigin(
            Inference inference,
            BigDecimal bayesFactorMatVsPat,
            ProbesSummary probesSummary,
            Set<LinkedRelationship> parentsPresent
    ) {
        // parentsPresent is not used; the UPD result is built from the inference, Bayes factor and
        // probe summary alone.
        return new UpdParentOfOrigin(inference, bayesFactorMatVsPat, probesSummary);
    }

    @Override
    EventResult computeEventLogProbs(
            ParentOfOriginEventType eventType,
            ArrayList<ParentOfOriginProbes> probesList,
            TreeMap<Integer, Integer> excludedRegions
    ) {
        // Reuses the base model computation, supplying the UPD proband-given-parents emission
        // table.
        return computeEventProbsForModel(
                eventType,
                probesList,
                excludedRegions,
                UpdEmissionProbs.PROB_PROBAND_GIVEN_PARENTS
        );
    }

    @Override
    ParentProbs computeProbeProbs(
            ParentOfOriginEventType eventType,
            Map<TrioGt, UpdEmissionProbs.EmissionProb> probandGivenParents,
            ProbeGt probandGenotype,
            ProbeGt motherGenotype,
            ProbeGt fatherGenotype
    ) {
        // Evaluates to 27.0 and is passed unchanged to all four lookups.
        double nPossibleTrios = Math.pow(3, 3);

        final double maternalP;
        final double paternalP;
        // Only the two iso UPD event types read iso emissions; every other event type falls to the
        // het accessors. Both branches compute the maternal and the paternal probability, so the
        // event's parent never limits which side is computed.
        if (eventType == ParentOfOriginEventType.ISO_UPD_MATERNAL ||
                eventType == ParentOfOriginEventType.ISO_UPD_PATERNAL) {
            maternalP = TrioGtProbabilityLookup.lookupProbability(
                    probandGenotype,
                    motherGenotype,
                    fatherGenotype,
                    UpdEmissionProbs.EmissionProb::getIsoUpdMother,
                    parentGtPriors,
                    probandGivenParents,
                    nPossibleTrios
            );
            paternalP = TrioGtProbabilityLookup.lookupProbability(
                    probandGenotype,
                    motherGenotype,
                    fatherGenotype,
                    UpdEmissionProbs.EmissionProb::getIsoUpdFather,
                    parentGtPriors,
                    probandGivenParents,
                    nPossibleTrios
            );
        } else {
            maternalP = TrioGtProbabilityLookup.lookupProbability(
                    probandGenotype,
                    motherGenotype,
                    fatherGenotype,
                    UpdEmissionProbs.EmissionProb::getHetUpdMother,
                    parentGtPriors,
                    probandGivenParents,
                    nPossibleTrios
            );
            paternalP = TrioGtProbabilityLookup.lookupProbability(
                    probandGenotype,
                    motherGenotype,
                    fatherGenotype,
                    UpdEmissionProbs.EmissionProb::getHetUpdFather,
                    parentGtPriors,
                    probandGivenParents,
                    nPossibleTrios
            );
        }

        return new ParentProbs(maternalP, paternalP);
    }

}
