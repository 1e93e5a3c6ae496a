package bd.kb.dto;

import bd.kb.cache.Audit;
import bd.kb.cache.KbId;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.EventKind;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A constitutional knowledge-base entry revision: the event (kind, type name, build and region)
 * and its classification data. regionId and audit are set by the knowledge base; a new
 * submission has neither.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConstitutionalDto {
    private KbId regionId;
    private String build;
    private String chr;
    /**
     * Primitive ints, so a position not set through the builder is 0 and never null.
     */
    private int start;
    private int end;
    private EventKind eventKind;
    /**
     * The event type name, shown beside the kind above.
     */
    private String event;
    private ConstitutionalData data;
    private Audit audit;
}
