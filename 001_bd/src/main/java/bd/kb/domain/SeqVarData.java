package bd.kb.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The sequence variant an entry describes: alleles, the transcript and protein it was annotated
 * on, the HGVS notations and the consequences.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SeqVarData {
    private String ref;
    private String alt;
    private String transcriptId;
    private String proteinId;
    /**
     * The underscore stays in the accessors, which are getHgvs_c and setHgvs_c.
     */
    private String hgvs_c;
    private String hgvs_p;
    private List<String> consequences;
}
