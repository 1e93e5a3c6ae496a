/*
 * Builds prior probabilities for every ordered mother/father genotype pair from one of six fixed
 * group-prior sets, chosen by platform name. In each set the four group values add up to 1.0.
 * createParentGtPriors splits each group evenly over its ordered pairs, so the nine map entries
 * also sum to 1.0.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ParentGtPriors
{
    private static final ParentGtGroupPriors AFFY_HD_PRIOR = new ParentGtGroupPriors(0.67, 0.23, 0.05, 0.05);

    private static final ParentGtGroupPriors AFFY_750K_PRIOR = new ParentGtGroupPriors(0.69, 0.21, 0.05, 0.05);

    private static final ParentGtGroupPriors ILLUMINA_GSA_PRIOR = new ParentGtGroupPriors(0.72, 0.20, 0.03, 0.05);

    private static final ParentGtGroupPriors ILLUMINA_GDA_PRIOR = new ParentGtGroupPriors(0.90, 0.07, 0.01, 0.02);

    private static final ParentGtGroupPriors ILLUMINA_CYTOSNP_12_PRIOR = new ParentGtGroupPriors(0.47, 0.36, 0.06, 0.11);

    private static final ParentGtGroupPriors ILLUMINA_CYTOSNP_850K_PRIOR = new ParentGtGroupPriors(0.53, 0.32, 0.05, 0.10);

    /**
     * The constructor takes its values in the order AAAA, AAAB, ABAB, AABB, so the third argument
     * of each constant above is the both-heterozygous prior.
     */
    private static class ParentGtGroupPriors
    {
        private final double pAAAA;
        private final double pAAAB;
        private final double pABAB;
        private final double pAABB;

        public ParentGtGroupPriors(double pAAAA, double pAAAB, double pABAB, double pAABB)
        {
            this.pAAAA = pAAAA;
            this.pAAAB = pAAAB;
            this.pABAB = pABAB;
            this.pAABB = pAABB;
        }
    }

    /**
     * Example with the fallback set (0.72, 0.20, 0.03, 0.05): AA/AA and BB/BB get 0.36 each, each
     * of the four pairs with one heterozygous parent gets 0.05, AA/BB and BB/AA get 0.025 each,
     * and AB/AB keeps 0.03. The returned map cannot be modified.
     */
    static Map<ParentsGt, Double> createParentGtPriors(String platform)
    {
        ParentGtGroupPriors parentGtGroupPriors = createPlatformSpecificPriors(platform);

        Map<ParentsGt, Double> probMap = new HashMap<>(9);
        addParentProb(probMap, ProbeGt.AA, ProbeGt.AA, parentGtGroupPriors.pAAAA / 2.0);
        addParentProb(probMap, ProbeGt.BB, ProbeGt.BB, parentGtGroupPriors.pAAAA / 2.0);
        addParentProb(probMap, ProbeGt.AA, ProbeGt.AB, parentGtGroupPriors.pAAAB / 4.0);
        addParentProb(probMap, ProbeGt.AB, ProbeGt.AA, parentGtGroupPriors.pAAAB / 4.0);
        addParentProb(probMap, ProbeGt.BB, ProbeGt.AB, parentGtGroupPriors.pAAAB / 4.0);
        addParentProb(probMap, ProbeGt.AB, ProbeGt.BB, parentGtGroupPriors.pAAAB / 4.0);
        addParentProb(probMap, ProbeGt.AA, ProbeGt.BB, parentGtGroupPriors.pAABB / 2.0);
        addParentProb(probMap, ProbeGt.BB, ProbeGt.AA, parentGtGroupPriors.pAABB / 2.0);
        addParentProb(probMap, ProbeGt.AB, ProbeGt.AB, parentGtGroupPriors.pABAB);

        return Collections.unmodifiableMap(probMap);
    }

    /**
     * Rejects a pair that is already in the map, so an entry repeated in the list above fails at
     * once instead of overwriting a probability.
     */
    private static void addParentProb(Map<ParentsGt, Double> probMap, ProbeGt motherGt, ProbeGt fatherGt, double prob)
    {
        ParentsGt parentsGt = new ParentsGt(motherGt, fatherGt);
        if (probMap.put(parentsGt, prob) != null) {
            throw new IllegalArgumentException("Duplicate parentsGt (" + parentsGt + ")");
        }
    }

    /**
     * The checks run in this order and the first match wins: CytoSNP 850K is tested before
     * CytoSNP12, the two CytoScan names must match exactly, and any other name falls back to the
     * GSA set. A null platform throws NullPointerException from contains.
     */
    private static ParentGtGroupPriors createPlatformSpecificPriors(String platform)
    {
        if (platform.contains("CytoSNP") && platform.contains("850K")) {
            return ILLUMINA_CYTOSNP_850K_PRIOR;
        }
        if (platform.contains("CytoSNP12")) {
            return ILLUMINA_CYTOSNP_12_PRIOR;
        }
        if (platform.contains("GDA")) {
            return ILLUMINA_GDA_PRIOR;
        }
        if (platform.equals("CytoScan HD")) {
            return AFFY_HD_PRIOR;
        }
        if (platform.equals("CytoScan 750K")) {
            return AFFY_750K_PRIOR;
        }
        return ILLUMINA_GSA_PRIOR;
    }
}
