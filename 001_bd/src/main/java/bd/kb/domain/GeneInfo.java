package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A gene (by symbol) relevant to a knowledge-base entry, with a free-text note.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GeneInfo {
    private String name;
    private String note;
}
