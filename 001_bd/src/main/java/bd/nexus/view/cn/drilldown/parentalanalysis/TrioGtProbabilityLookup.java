/*
 * Computes a trio emission probability by summing P(proband | parents) times the parents' prior
 * over every parental genotype combination consistent with the observation. Each term is blended
 * with a uniform probability first. A null parental genotype means unknown and is expanded to AA,
 * AB and BB, so one, three or nine TrioGt keys are looked up. The generic getter lets callers
 * choose which stored probability to read from each per-trio value.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

class TrioGtProbabilityLookup {
    private static final ProbeGt[] EXPANDED_GENOTYPES_NN = new ProbeGt[]{ProbeGt.AA, ProbeGt.AB, ProbeGt.BB};
    private static final ProbeGt[] EXPANDED_GENOTYPES_AA = new ProbeGt[]{ProbeGt.AA};
    private static final ProbeGt[] EXPANDED_GENOTYPES_AB = new ProbeGt[]{ProbeGt.AB};
    private static final ProbeGt[] EXPANDED_GENOTYPES_BB = new ProbeGt[]{ProbeGt.BB};
    /**
     * Weight of the uniform component: 3% uniform, 97% model probability.
     */
    private static final double PROP_UNIFORM = 0.03;

    /**
     * Precondition: priors must hold an entry for every ParentsGt whose TrioGt is found in
     * probandGivenParents, because unboxing a missing entry throws NullPointerException.
     */
    static <T> double lookupProbability(ProbeGt probandGenotype, ProbeGt motherGenotype, ProbeGt fatherGenotype,
                                        ToDoubleFunction<T> probabilityGetter, Map<ParentsGt, Double> priors,
                                        Map<TrioGt, T> probandGivenParents, double nPossibleTrios) {
        double totalEmProb = 0.0D;
        List<TrioGt> allRelevantTrioGts = expandMissingParentGts(probandGenotype, motherGenotype, fatherGenotype);

        for (TrioGt trioGt : allRelevantTrioGts) {
            T trioGtProbs = probandGivenParents.get(trioGt);

            // Trios without a known probability contribute nothing
            if (trioGtProbs != null) {
                double pProbandGivenParents = probabilityGetter.applyAsDouble(trioGtProbs);
                double pParents = (priors.get(trioGt.getParentsGt())).doubleValue();
                double pTrioGt = pProbandGivenParents * pParents;

                // Mixing is applied per matched trio, so the uniform mass is added once per key
                // found; with both parents unknown and all nine keys present, that contributes 9 ×
                // 0.03 / nPossibleTrios.
                pTrioGt = mixInUncertainty(pTrioGt, nPossibleTrios);

                totalEmProb += pTrioGt;
            }
        }

        return totalEmProb;
    }

    private static List<TrioGt> expandMissingParentGts(ProbeGt probandGenotype, ProbeGt motherGenotype, ProbeGt fatherGenotype) {
        // Ends with one entry per mother/father combination: 1, 3 or 9.
        ArrayList<TrioGt> expandedGts = new ArrayList<>(3);

        for (ProbeGt motherGt : extractGts(motherGenotype)) {
            for (ProbeGt fatherGt : extractGts(fatherGenotype)) {
                ParentsGt parentsGt = new ParentsGt(motherGt, fatherGt);
                expandedGts.add(new TrioGt(parentsGt, probandGenotype));
            }
        }
        return expandedGts;
    }

    /**
     * Any value other than null, AA or BB maps to AB alone.
     */
    private static ProbeGt[] extractGts(ProbeGt gt) {
        if (gt == null) {
            return EXPANDED_GENOTYPES_NN;
        }
        if (gt == ProbeGt.AA) {
            return EXPANDED_GENOTYPES_AA;
        }
        if (gt == ProbeGt.BB) {
            return EXPANDED_GENOTYPES_BB;
        }
        return EXPANDED_GENOTYPES_AB;
    }

    // Blends a small uniform probability into the trio probability
    private static double mixInUncertainty(double pTrioGt, double nPossibleTrios) {
        // For example, with nPossibleTrios = 27 and pTrioGt = 0.1 the result is 0.03/27 + 0.97 ×
        // 0.1 ≈ 0.0981. A pTrioGt of 0 still yields 0.03/27 > 0, keeping later logarithms finite.
        double uniformProb = 1.0D / nPossibleTrios;


        return PROP_UNIFORM * uniformProb + (1.0D - PROP_UNIFORM) * pTrioGt;
    }
}
