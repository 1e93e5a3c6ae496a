/*
 * Defines the five hidden UPD states. Each state scores a trio probe by selecting its own column
 * of the UpdEmissionProbs table inside lookupEmission, and each constant carries an integer
 * snpConstant. MOTHER_STATES and FATHER_STATES group the non-normal states by parent for
 * fromSameParent, which UpdTransitions uses to split switches into same-parent and cross-parent
 * kinds. createPriors turns a significance threshold into starting probabilities through
 * UpdTransitions.getAffectedProportion.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * UPD states of a proband probe relative to its parents.
 */
public enum UpdState {
    /**
     * Normal state, no isodisomy or heterodisomy.
     */
    NORMAL(2) {
        @Override
        double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors) {
            return UpdState.lookup(probe, UpdEmissionProbs.EmissionProb::getNormal, priors);
        }
    },
    /**
     * Isodisomy from the mother (two copies of the same mother allele).
     */
    ISO_UPD_MOTHER(7) {
        @Override
        double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors) {
            return UpdState.lookup(probe, UpdEmissionProbs.EmissionProb::getIsoUpdMother, priors);
        }
    },
    /**
     * Isodisomy from the father (two copies of the same father allele).
     */
    ISO_UPD_FATHER(6) {
        @Override
        double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors) {
            return UpdState.lookup(probe, UpdEmissionProbs.EmissionProb::getIsoUpdFather, priors);
        }
    },
    /**
     * Heterodisomy from the mother (one copy of both mother chromosomes).
     */
    HETERO_UPD_MOTHER(5) {
        @Override
        double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors) {
            return UpdState.lookup(probe, UpdEmissionProbs.EmissionProb::getHetUpdMother, priors);
        }
    },
    /**
     * Heterodisomy from the father (one copy of both father chromosomes).
     */
    HETERO_UPD_FATHER(4) {
        @Override
        double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors) {
            return UpdState.lookup(probe, UpdEmissionProbs.EmissionProb::getHetUpdFather, priors);
        }
    };

    static final EnumSet<UpdState> MOTHER_STATES = EnumSet.of(ISO_UPD_MOTHER, HETERO_UPD_MOTHER);
    static final EnumSet<UpdState> FATHER_STATES = EnumSet.of(ISO_UPD_FATHER, HETERO_UPD_FATHER);

    /**
     * Values per state are 2, 4, 5, 6 and 7, set by each constant's constructor argument.
     */
    public final int snpConstant;

    UpdState(final int snpConstant) {
        this.snpConstant = snpConstant;
    }

    private boolean isMotherState() {
        return MOTHER_STATES.contains(this);
    }

    private boolean isFatherState() {
        return FATHER_STATES.contains(this);
    }

    /**
     * NORMAL belongs to neither set, so any pair that includes NORMAL returns false. A UPD state
     * paired with itself returns true.
     */
    static boolean fromSameParent(final UpdState fromState, final UpdState toState) {
        final boolean bothMother = fromState.isMotherState() && toState.isMotherState();
        final boolean bothFather = fromState.isFatherState() && toState.isFatherState();
        return bothMother || bothFather;
    }

    /**
     * Example with five states and sigThresh 1e-5: the affected proportion is min(0.5, 2^log10(1))
     * = 0.5. NORMAL gets 0.5 + 0.5/3 ≈ 0.667, and each of the four others gets (1 − 0.667)/4 ≈
     * 0.083, for a total of 1.
     */
    static double[] createPriors(final UpdState[] states, final double sigThresh) {
        final double[] priors = new double[states.length];
        for (int i = 0; i < states.length; ++i) {
            final double affectedProp = UpdTransitions.getAffectedProportion(sigThresh);
            final double unaffectedProp = 1.0 - affectedProp;
            final double normalProp = unaffectedProp + affectedProp / 3.0;
            // Priors are indexed like the states array, so the caller's state order fixes the
            // priors order. They sum to 1 only if NORMAL appears exactly once.
            priors[i] = states[i] == NORMAL ? normalProp : (1.0 - normalProp) / (states.length - 1);
        }

        return priors;
    }

    /**
     * Each constant supplies this through its own body, differing only in which EmissionProb
     * getter it passes to lookup.
     */
    abstract double lookupEmission(final TrioBafProbe probe, final Map<ParentsGt, Double> priors);

    private static double lookup(final TrioBafProbe probe,
                                 final ToDoubleFunction<UpdEmissionProbs.EmissionProb> getForUpdState,
                                 final Map<ParentsGt, Double> priors) {
        // All three genotypes are converted to ProbeGt, the type the emission table is keyed on.
        final ProbeGt probandGenotype = ProbeGt.fromTrioAnalysisGenotype(probe.getProbandGenotype());
        final ProbeGt motherGenotype = ProbeGt.fromTrioAnalysisGenotype(probe.getMotherGenotype());
        final ProbeGt fatherGenotype = ProbeGt.fromTrioAnalysisGenotype(probe.getFatherGenotype());
        // 27 is the number of possible mother, father and proband genotype combinations, each
        // having three genotypes.
        final double nPossibleTrios = Math.pow(3d, 3d);
        // Passes the chosen column getter, the per-parent-genotype priors and the shared table, so
        // all five states score a probe through one routine.
        return TrioGtProbabilityLookup.lookupProbability(
                probandGenotype,
                motherGenotype,
                fatherGenotype,
                getForUpdState,
                priors,
                UpdEmissionProbs.PROB_PROBAND_GIVEN_PARENTS,
                nPossibleTrios);
    }
}
