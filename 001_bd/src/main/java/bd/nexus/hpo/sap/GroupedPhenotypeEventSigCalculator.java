package bd.nexus.hpo.sap;

import bd.nexus.hpo.HPOAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Scores an event by the genes it overlaps: the smallest gene p-value, multiplied by the number of
 * genes tested (Bonferroni) and capped at 1.
 */
public class GroupedPhenotypeEventSigCalculator extends GroupedPhenotypeSignificanceCalculator {
    /**
     * Gene p-values for the current sample phenotypes. Cleared whenever the phenotypes change.
     */
    private final Map<String, Double> geneCache = new HashMap<>();

    public GroupedPhenotypeEventSigCalculator(HPOAccessor accessor) {
        super(accessor);
    }

    /**
     * Synchronized like getEventSignificance, so the cache is not cleared while a score is being
     * computed.
     */
    @Override
    protected synchronized void samplePhenotypesChanged() {
        geneCache.clear();
    }

    /**
     * 1 (no evidence) when the sample has no usable phenotypes or the event overlaps no gene: every
     * event has a score (the variant details' SAP table shows it for each event).
     */
    public synchronized Double getEventSignificance(ValuedRegionList<String> genes) {
        if (!hasSampleTerms()) {
            return 1.0;
        }
        Set<String> geneNames = genes.extractValues();
        if (geneNames.isEmpty()) {
            return 1.0;
        }
        double min = 1.0;
        for (String gene : geneNames) {
            min = Math.min(min, geneCache.computeIfAbsent(gene, this::geneSignificance));
        }
        // Bonferroni: a smallest p of 0.01 over 5 genes gives 0.05. A smallest p of 0.3 over 5
        // genes gives 1.5, which is capped to 1.
        return Math.min(1.0, min * geneNames.size());
    }
}
