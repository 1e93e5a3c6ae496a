package bd.nexus.acmg.autofill;

import bd.nexus.hpo.sap.SapProvider;

import java.util.Set;

/**
 * Tells whether the sample's phenotypes are specific for loss of function of one of the HI genes
 * an event breaks: one of them is significant for the sample phenotypes (has a SAP score).
 */
public class SapScoreSpecificCalculator {
    private final SapProvider samplePhenotypes;

    public SapScoreSpecificCalculator(SapProvider samplePhenotypes) {
        this.samplePhenotypes = samplePhenotypes;
    }

    public Boolean calculate(Set<HiGeneOverlap> hiGeneOverlaps) {
        // With no provider or no sample phenotypes, the answer is false without looking at the
        // genes.
        if (samplePhenotypes == null || samplePhenotypes.getPhenotypes().isEmpty()) {
            return false;
        }
        for (HiGeneOverlap overlap : hiGeneOverlaps) {
            // One gene with a SAP score is enough. An empty set gives false.
            if (samplePhenotypes.getSapScore(overlap.getGene()).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
