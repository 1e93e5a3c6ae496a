/*
 * Builds three read-only lookup tables, each keyed by a mother, father and proband genotype trio
 * and holding one maternal and one paternal probability. Each static field is filled once at class
 * initialization by its own factory, which calls addTrioProb once per row; addTrioProb builds the
 * TrioGt key and refuses a second row for the same trio. In every table, for each mother/father
 * pair, the maternal values over all proband genotypes sum to 1, and so do the paternal values. An
 * edited row must therefore be balanced by another row in the same block.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of interval computation models that each describe a probability table for p(probandGt | motherGt, fatherGt) can
 * be found here. They are intended for use with {@link
 * bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginStandardProbeEvaluator}.
 */
class ParentOfOriginProbs {

    /**
     * Static fields initialize in textual order at class load, so all three maps exist before any
     * caller reads them. A duplicate row in any factory makes class loading fail with
     * ExceptionInInitializerError.
     */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_ISO_IMBALANCE = createProbProbandGivenParentsIsoImbalance();
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_HET_IMBALANCE = createProbProbandGivenParentsHetImbalance();
    /**
     * ParentOfOriginStandardProbeEvaluator uses this table for event types without BAF imbalance.
     */
    static final Map<TrioGt, ParentOfOriginProb> PROB_PROBAND_GIVEN_PARENTS_HOMOZYGOUS = createProbProbandGivenParentsHomozygous();

    /**
     * Proband genotypes here are AA, AAB, ABB and BB, giving 3 x 3 x 4 = 36 rows in nine blocks
     * grouped by mother, then father. Each maternal entry matches the proband holding both
     * maternal alleles plus one of the father's, each father allele equally likely, with AAA and
     * BBB coded as AA and BB. The paternal column mirrors this. For example, mother AB with father
     * AA gives AAB maternal 1, while paternal splits 0.5 to AA and 0.5 to AAB.
     */
    private static Map<TrioGt, ParentOfOriginProb> createProbProbandGivenParentsHetImbalance() {
        Map<TrioGt, ParentOfOriginProb> probMap = new HashMap<>(36);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AA, 1, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AA, 0.5, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AAB, 0.5, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AAB, 1, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.ABB, 0, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AA, 0, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AAB, 1, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AAB, 0.5, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.ABB, 0.5, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.ABB, 1, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.BB, 0, 0.5);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AAB, 0, 1);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.ABB, 1, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.ABB, 0.5, 1);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.BB, 0.5, 0);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.BB, 1, 1);

        // The wrapper makes the shared static table read-only; a put on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableMap(probMap);
    }

    /**
     * Same 36 trios as the het table, but each maternal entry matches the proband holding two
     * copies of one maternal allele, each equally likely, plus one paternal allele. The paternal
     * column mirrors this. For example, mother AA with father AB gives maternal AA 0.5 and AAB
     * 0.5, and paternal AA 0.5 and ABB 0.5.
     */
    private static Map<TrioGt, ParentOfOriginProb> createProbProbandGivenParentsIsoImbalance() {
        Map<TrioGt, ParentOfOriginProb> probMap = new HashMap<>(36);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AA, 1, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AA, 0.5, 0.5);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AAB, 0.5, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.ABB, 0, 0.5);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AAB, 1, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.ABB, 0, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AA, 0.5, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AAB, 0, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.ABB, 0.5, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.BB, 0, 0);

        // With both parents AB, every proband genotype gets 0.25 in both columns, so these rows
        // add the same weight to maternal and paternal.
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AA, 0.25, 0.25);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AAB, 0.25, 0.25);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.ABB, 0.25, 0.25);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.BB, 0.25, 0.25);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AAB, 0.5, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.ABB, 0, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.BB, 0.5, 0.5);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AAB, 0, 1);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.ABB, 1, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AAB, 0, 0.5);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.ABB, 0.5, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.BB, 0.5, 0.5);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AAB, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.ABB, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.BB, 1, 1);

        return Collections.unmodifiableMap(probMap);
    }

    /**
     * Only AA and BB appear as proband genotypes, so there are 18 rows and no entry for an AAB or
     * ABB proband. Each maternal entry matches two copies of one maternal allele with none from
     * the father. For example, mother AB gives AA 0.5 and BB 0.5 whatever the father is.
     */
    private static Map<TrioGt, ParentOfOriginProb> createProbProbandGivenParentsHomozygous() {
        Map<TrioGt, ParentOfOriginProb> probMap = new HashMap<>(27);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AA, 1, 1);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.BB, 0, 0);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AA, 1, 0.5);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.BB, 0, 0.5);

        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AA, 1, 0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.BB, 0, 1);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AA, 0.5, 1);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.BB, 0.5, 0);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AA, 0.5, 0.5);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.BB, 0.5, 0.5);

        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AA, 0.5, 0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.BB, 0.5, 1);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AA, 0, 1);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.BB, 1, 0);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AA, 0, 0.5);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.BB, 1, 0.5);

        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AA, 0, 0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.BB, 1, 1);

        return Collections.unmodifiableMap(probMap);
    }

    /**
     * The key is TrioGt(ParentsGt(mother, father), proband), so arguments run mother, father,
     * proband, then maternal and paternal. HashMap.put returns the earlier value for an existing
     * key, so a repeated trio throws IllegalArgumentException instead of silently overwriting the
     * first row.
     */
    private static void addTrioProb(Map<TrioGt, ParentOfOriginProb> probMap, ProbeGt motherGt, ProbeGt fatherGt, ProbeGt probandGt, double maternal,
            double paternal) {
        TrioGt trioGt = new TrioGt(new ParentsGt(motherGt, fatherGt), probandGt);
        ParentOfOriginProb emissionProb = new ParentOfOriginProb(maternal, paternal);
        if (probMap.put(trioGt, emissionProb) != null) {
            throw new IllegalArgumentException("Duplicate trioGt (" + trioGt + ")");
        }
    }

}
