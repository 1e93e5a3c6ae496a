package bd.kb.domain;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A PubMed reference of an oncology entry, flagged by the kind of evidence it gives: diagnostic,
 * therapeutic, good or bad prognostic outcome.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OncoPubMedInfo extends PubMedInfo {
    /**
     * Primitive flags, so one not set through the builder is false.
     */
    private boolean diagnostic;
    private boolean therapeutic;
    private boolean hasGoodPrognosticOutcome;
    private boolean hasBadPrognosticOutcome;

    @Builder(builderMethodName = "oncoPubMedInfoBuilder")
    public OncoPubMedInfo(int id, String note, boolean diagnostic, boolean therapeutic,
                          boolean hasGoodPrognosticOutcome, boolean hasBadPrognosticOutcome) {
        // id is stored as the parent's pubMedId, and callSuper makes it and the note part of
        // equality.
        super(id, note);
        this.diagnostic = diagnostic;
        this.therapeutic = therapeutic;
        this.hasGoodPrognosticOutcome = hasGoodPrognosticOutcome;
        this.hasBadPrognosticOutcome = hasBadPrognosticOutcome;
    }
}
