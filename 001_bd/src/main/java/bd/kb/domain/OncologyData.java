package bd.kb.domain;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The classification content of an oncology entry or profile. seqVarData is set for sequence
 * variant entries only.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyData {
    private String label;
    private String classification;
    private String note;
    private String interpretation;
    /**
     * Oncology references carry evidence flags, so this holds the subclass and not plain
     * PubMedInfo.
     */
    private List<OncoPubMedInfo> pubMedInfos;
    private List<ExampleCaseInfo> exampleCases;
    private List<OncoGeneInfo> relevantGenes;
    private SeqVarData seqVarData;
}
