package bd.kb.dto;

import bd.kb.cache.Audit;
import bd.kb.cache.KbId;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An oncology knowledge-base entry revision: the event (kind, type name, build and region), the
 * cancer types it applies to (codes per ontology) and its classification data. regionId and audit
 * are set by the knowledge base; a new submission has neither.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyDto {
    private KbId regionId;
    private String build;
    private String chr;
    /**
     * Primitive ints, so a position not set through the builder is 0 and never null.
     */
    private int start;
    private int end;
    private EventKind eventKind;
    private String event;
    /**
     * Keyed by ontology, so the codes of several ontologies are kept side by side for the same
     * entry.
     */
    private Map<CancerTypeSource, List<String>> cancerTypes;
    private OncologyData data;
    private Audit audit;
}
