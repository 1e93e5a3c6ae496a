/*
 * Adds two independent flags, oncogene and tumour suppressor, to a relevant gene; a gene may carry
 * both or neither, and equality and toString also cover the inherited name and note.
 */
package bd.kb.domain;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A relevant gene of an oncology entry, flagged as oncogene and/or tumour suppressor.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OncoGeneInfo extends GeneInfo {
    private boolean oncoGene;
    private boolean tumorSuppressor;

    /**
     * The distinct builder method name keeps this builder from clashing with the static builder()
     * inherited from GeneInfo, which returns a different type.
     */
    @Builder(builderMethodName = "oncoGeneInfoBuilder")
    public OncoGeneInfo(String name, String note, boolean oncoGene, boolean tumorSuppressor) {
        super(name, note);
        this.oncoGene = oncoGene;
        this.tumorSuppressor = tumorSuppressor;
    }
}
