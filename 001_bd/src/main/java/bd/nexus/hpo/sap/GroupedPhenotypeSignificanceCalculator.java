package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Significance of genes for a group of sample phenotypes, each with an expressivity (weight 0 to
 * 3). A sample phenotype stands for itself and all its subtypes; a term reached from several sample
 * phenotypes takes the largest weight, and weight 0 leaves a phenotype out. Weights count as
 * repeated terms: a term of weight w adds w to the matched and to the total counts of the test.
 */
public abstract class GroupedPhenotypeSignificanceCalculator {
    protected final HPOAccessor accessor;
    private final GeneSignificanceCalculator fisher = new GeneSignificanceCalculator();

    /**
     * Kept exactly as given, including ids that match no term and entries of weight 0.
     */
    private Map<String, Integer> baseExpressivity = Collections.emptyMap();
    /** Weighted sample terms, restricted to terms that carry gene annotations. */
    private Map<Phenotype, Integer> weightedTerms = Collections.emptyMap();
    /** Terms with at least one gene annotation; counted once, -1 until then. */
    private int annotatedTermCount = -1;
    private int weightedTermTotal;

    protected GroupedPhenotypeSignificanceCalculator(HPOAccessor accessor) {
        this.accessor = accessor;
    }

    /** Sample phenotype id to expressivity, as last given. */
    public Map<String, Integer> getBaseExpressivityMap() {
        return baseExpressivity;
    }

    public synchronized void updateSamplePhenotypeExpressivity(Map<String, Integer> expressivity) {
        // Copied, so later changes to the caller's map do not alter what getBaseExpressivityMap
        // reports.
        this.baseExpressivity = Collections.unmodifiableMap(new LinkedHashMap<>(expressivity));
        Map<Phenotype, Integer> weights = new HashMap<>();
        if (accessor != null) {
            for (Map.Entry<String, Integer> e : expressivity.entrySet()) {
                Phenotype p = accessor.get(e.getKey());
                // A null weight means the default expressivity. An unknown id or a weight of 0 or
                // less drops the entry.
                int w = e.getValue() == null ? HPO.DEFAULT_EXPRESSIVITY : e.getValue();
                if (p == null || w <= 0) {
                    continue;
                }
                // Max, not sum: a term reached from sample phenotypes of weights 2 and 3 counts 3.
                weights.merge(p, w, Math::max);
                for (Phenotype sub : HPO.descendants(p)) {
                    weights.merge(sub, w, Math::max);
                }
            }
            // Terms without genes can never match a gene, so they are dropped before the totals
            // are taken.
            weights.keySet().removeIf(t -> accessor.genesFor(t).isEmpty());
            // Counting the annotated terms walks the whole ontology, so it runs only on the first
            // update that has an accessor.
            if (annotatedTermCount < 0) {
                annotatedTermCount = (int) accessor.getAllPhenotypes().stream()
                    .filter(t -> !accessor.genesFor(t).isEmpty()).count();
            }
        }
        weightedTerms = weights;
        weightedTermTotal = weights.values().stream().mapToInt(Integer::intValue).sum();
        // Subclass caches are dropped only after the new weights are in place.
        samplePhenotypesChanged();
    }

    /** Called after the sample phenotypes changed, so subclasses can drop cached results. */
    protected abstract void samplePhenotypesChanged();

    /** True when at least one sample phenotype matches annotated terms. */
    protected boolean hasSampleTerms() {
        return !weightedTerms.isEmpty();
    }

    /**
     * The p-value of the gene against the sample phenotypes; 1 when the gene shares no term with
     * them or has no annotations.
     */
    protected double geneSignificance(String gene) {
        Collection<Phenotype> geneTerms = accessor == null ? Collections.emptySet() : accessor.forGene(gene);
        if (geneTerms.isEmpty() || weightedTerms.isEmpty()) {
            return 1.0;
        }
        int matched = 0;
        int matchedWeighted = 0;
        for (Phenotype t : geneTerms) {
            Integer w = weightedTerms.get(t);
            if (w != null) {
                matched++;
                matchedWeighted += w;
            }
        }
        // Reached when the gene shares no term with the sample, which counts as no evidence.
        if (matchedWeighted == 0) {
            return 1.0;
        }
        // A term of weight w stands for w copies. Example: 1000 annotated terms, 10 of them sample
        // terms with weights summing to 25, gives population 1000 - 10 + 25 = 1015.
        int population = annotatedTermCount - weightedTerms.size() + weightedTermTotal;
        // The gene's terms are expanded the same way. Example: 6 gene terms, 2 of them matched
        // with weights 2 and 3, give draws 6 - 2 + 5 = 9 and observed 5.
        int draws = geneTerms.size() - matched + matchedWeighted;
        return fisher.hypergeometricUpperTail(population, weightedTermTotal, draws, matchedWeighted);
    }
}
