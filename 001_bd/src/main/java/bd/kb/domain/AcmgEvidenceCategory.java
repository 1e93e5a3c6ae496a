package bd.kb.domain;

import lombok.Value;

/**
 * A selected ACMG evidence category of an interpretation: the points given and the reviewer's
 * notes.
 */
@Value
public class AcmgEvidenceCategory {
    double score;
    String notes;
}
