package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scores every annotated gene against the sample phenotypes (the phenotype panel's SAP list).
 */
public class GroupedPhenotypeGeneSigCalculator extends GroupedPhenotypeSignificanceCalculator {
    /**
     * Holds only genes with p < 1. Empty after a phenotype change until calcAllGenes runs again.
     */
    private Map<String, Double> geneValues = Collections.emptyMap();

    public GroupedPhenotypeGeneSigCalculator(HPOAccessor accessor) {
        super(accessor);
    }

    /** The phenotypes the last calculation used (id to expressivity). */
    public Map<String, Integer> getSamplePhenotypes() {
        return getBaseExpressivityMap();
    }

    @Override
    protected void samplePhenotypesChanged() {
        geneValues = Collections.emptyMap();
    }

    /** Computes the p-value of every annotated gene for the current sample phenotypes. */
    public void calcAllGenes() {
        Map<String, Double> values = new HashMap<>();
        // With no accessor or no usable sample terms, the result is an empty map.
        if (accessor != null && hasSampleTerms()) {
            for (String gene : accessor.getAnnotatedGenes()) {
                double p = geneSignificance(gene);
                // A p of 1 means no shared term, so such genes are left out and the map holds only
                // candidates.
                if (p < 1.0) {
                    values.put(gene, p);
                }
            }
        }
        geneValues = values;
    }

    /** Genes whose p-value is at most the threshold, most significant first. */
    public Map<String, Double> getFisherValues(double threshold) {
        Map<String, Double> result = new LinkedHashMap<>();
        geneValues.entrySet().stream()
            .filter(e -> e.getValue() <= threshold)
            .sorted(Map.Entry.comparingByValue())
            .forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }
}
