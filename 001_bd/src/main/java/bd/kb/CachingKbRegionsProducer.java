/*
 * Returns the loader's genome of knowledge-base regions for a kind, status and cancer-type map,
 * and keeps each result in memory so repeated requests with equal arguments reuse it.
 */
package bd.kb;

import bd.dnacomputation.score.KbRegionsProducer;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Hands the automatic classification the knowledge-base regions, loading each combination of
 * kind, status and cancer types once per classification run.
 */
public class CachingKbRegionsProducer implements KbRegionsProducer {
    private final KbRegionsLoader loader;
    private final Map<List<Object>, ValuedGenome<BasicRegionInfo>> cache = new HashMap<>();

    public CachingKbRegionsProducer(OrganismInfo organism, KbRegionsLoader loader) {
        this.loader = loader;
    }

    @Override
    public synchronized ValuedGenome<BasicRegionInfo> regions(EventKind kind, ApprovalStatus status,
                                                              Map<CancerTypeSource, List<String>> cancerTypes) {
        // The cancer-type map is copied into the key, so a caller changing its map later cannot
        // change a stored key; the list key compares element by element.
        List<Object> key = Arrays.asList(kind, status, new HashMap<>(cancerTypes));
        return cache.computeIfAbsent(key, k -> loader.retrieveEvents(kind, status, cancerTypes));
    }
}
