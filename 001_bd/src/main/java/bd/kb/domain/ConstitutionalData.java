package bd.kb.domain;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The classification content of a constitutional entry. seqVarData is set for sequence variant
 * entries only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConstitutionalData {
    private String label;
    private String classification;
    private String note;
    private String interpretation;
    /**
     * An int, so it is 0 when not set.
     */
    private int evidenceRating;
    private List<PubMedInfo> pubMedReferences;
    private List<ExampleCaseInfo> exampleCases;
    /**
     * A set, so equal phenotypes are held once.
     */
    private Set<Phenotype> phenotypes;
    private List<GeneInfo> relevantGenes;
    private List<String> inheritanceMode;
    /**
     * Null for entries that are not sequence variants.
     */
    private SeqVarData seqVarData;
}
