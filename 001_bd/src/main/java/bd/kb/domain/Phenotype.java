package bd.kb.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A phenotype term (HPO id and label) as stored with a constitutional entry.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Phenotype {
    /**
     * The HPO term id, stored as given with its label.
     */
    private String id;
    private String label;
}
