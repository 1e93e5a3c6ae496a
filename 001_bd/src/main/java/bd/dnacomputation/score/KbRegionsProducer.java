package bd.dnacomputation.score;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.dto.BasicRegionInfo;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;

/**
 * Supplies the knowledge-base events the automatic classification compares a sample's events
 * with (implemented by bd.kb.CachingKbRegionsProducer over a KbRegionsLoader).
 */
public interface KbRegionsProducer {

    /**
     * The knowledge-base events of the kind and approval status, restricted to the cancer types
     * (an empty map for no restriction), as regions of the organism's genome.
     */
    ValuedGenome<BasicRegionInfo> regions(EventKind kind, ApprovalStatus status, Map<CancerTypeSource, List<String>> cancerTypes);
}
