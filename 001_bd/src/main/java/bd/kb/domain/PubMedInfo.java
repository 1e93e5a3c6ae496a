package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A PubMed reference (by PMID) supporting a knowledge-base entry, with a free-text note.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PubMedInfo {
    /**
     * The PMID. It is primitive, so one not set through the builder is 0.
     */
    private int pubMedId;
    private String note;
}
