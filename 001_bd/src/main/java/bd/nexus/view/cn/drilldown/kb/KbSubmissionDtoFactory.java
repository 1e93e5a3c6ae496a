/*
 * Builds the knowledge-base submission DTOs, constitutional or oncology, that pre-fill a
 * submission from one drill-down call, its sample and the organism's gene annotation. Each public
 * entry point checks whether the call is a sequence variant. If it is, the plain DTO is built
 * first and a SeqVarData block is then attached to its data; otherwise the plain DTO is returned
 * as is. Both DTO kinds share the region, event-kind and event-name fields and the same gene
 * lookup, which lists the distinct genes overlapping the call's region. Free-text fields start
 * empty so the user fills them in the form.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.io.iae.gson.IAETranscript;
import bd.domainentities.core.Sample;
import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.domain.GeneInfo;
import bd.kb.domain.OncoGeneInfo;
import bd.kb.domain.OncologyData;
import bd.kb.domain.Phenotype;
import bd.kb.domain.SeqVarData;
import bd.kb.dto.ConstitutionalDto;
import bd.kb.dto.OncologyDto;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

public class KbSubmissionDtoFactory {

    /**
     * Only a SEQVAR call type takes the sequence-variant path, and every other call type yields a
     * DTO with no SeqVarData. hpoAccessor is used only to turn the sample's phenotype IDs into
     * labelled phenotypes.
     */
    public ConstitutionalDto createConstitutionalDto(HPOAccessor hpoAccessor,
                                                     OrganismInfo organism,
                                                     SampleInfo sampleInfo,
                                                     CallDetails details) {
        return details.callType == CallDetails.CallType.SEQVAR
                ? populateConstitutionalSeqVarDto(hpoAccessor, organism, sampleInfo, details)
                : populateConstitutionalDto(hpoAccessor, organism, sampleInfo, details);
    }

    /**
     * Uses the same dispatch as the constitutional case, but attaches the sample's cancer types
     * instead of phenotypes.
     */
    public OncologyDto createOncologyDto(OrganismInfo organism,
                                         SampleInfo sampleInfo,
                                         CallDetails details) {
        return details.callType == CallDetails.CallType.SEQVAR
                ? populateOncologySeqVarDto(organism, sampleInfo, details)
                : populateOncologyDto(organism, sampleInfo, details);
    }

    private ConstitutionalDto populateConstitutionalDto(HPOAccessor hpoAccessor, OrganismInfo organism, SampleInfo sampleInfo, CallDetails details) {

        ChromosomeRegion region = details.region;
        // The call's string value is translated to the knowledge base's event name when the
        // mapping has it. Otherwise the raw string is sent unchanged, so an unmapped value still
        // produces an event rather than null.
        String eventType = KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE
                .getOrDefault(details.strValue(), details.strValue());
        // The label, note and interpretation start empty and the evidence rating starts at zero.
        // The sample is recorded as the single example case with an empty second field, and the
        // classification comes from the call itself.
        ConstitutionalData data = ConstitutionalData.builder()
                .label("")
                .classification(details.getClassification())
                .note("")
                .interpretation("")
                .evidenceRating(0)
                .pubMedReferences(FXCollections.observableArrayList())
                .exampleCases(FXCollections.observableArrayList(new ExampleCaseInfo(sampleInfo.getSample().name(), "")))
                .phenotypes(retrievePhenotypes(sampleInfo, hpoAccessor))
                .relevantGenes(retrieveRelevantGenes(details, organism))
                .inheritanceMode(FXCollections.observableArrayList())
                .build();
        // The chromosome name is resolved against the organism, and start and end are cast to int
        // for the DTO fields.
        return ConstitutionalDto.builder()
                .build(organism.build())
                .chr(region.chromName(organism))
                .start((int) region.start())
                .end((int) region.end())
                .eventKind(details.callType.getEventKind())
                .event(eventType)
                .data(data)
                .build();
    }

    private OncologyDto populateOncologyDto(OrganismInfo organism, SampleInfo sampleInfo, CallDetails details) {
        ChromosomeRegion region = details.region;
        String eventType = KbEventTypeConstants.CALL_TYPE_TO_KB_TYPE
                .getOrDefault(details.strValue(), details.strValue());
        OncologyData data = OncologyData.builder()
                .label("")
                .classification(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS.get(0))
                .note("")
                .interpretation("")
                .pubMedInfos(FXCollections.observableArrayList())
                .exampleCases(FXCollections.observableArrayList(new ExampleCaseInfo(sampleInfo.getSample().name(), "")))
                .relevantGenes(retrieveRelevantOncoGenes(details, organism))
                .build();
        return OncologyDto.builder()
                .build(organism.build())
                .chr(region.chromName(organism))
                .start((int) region.start())
                .end((int) region.end())
                .eventKind(details.callType.getEventKind())
                .event(eventType)
                .cancerTypes(retrieveCancerTypes(sampleInfo))
                .data(data)
                .build();
    }

    private ConstitutionalDto populateConstitutionalSeqVarDto(HPOAccessor hpoAccessor,
                                                              OrganismInfo organism,
                                                              SampleInfo sampleInfo,
                                                              CallDetails details) {
        // Reuses the plain build and then sets the data's SeqVarData in place, so the
        // sequence-variant DTO differs only by this one field.
        ConstitutionalDto dto = populateConstitutionalDto(hpoAccessor, organism, sampleInfo, details);
        dto.getData().setSeqVarData(populateSeqVarData(details, organism));
        return dto;
    }

    private OncologyDto populateOncologySeqVarDto(OrganismInfo organism,
                                                  SampleInfo sampleInfo,
                                                  CallDetails details) {
        OncologyDto dto = populateOncologyDto(organism, sampleInfo, details);
        dto.getData().setSeqVarData(populateSeqVarData(details, organism));
        return dto;
    }

    /**
     * The transcript ID, protein ID and HGVS c. and p. values are read through the same column
     * lookup the call table uses. A missing value stays null rather than becoming the text "null".
     * The alleles come from the call's sequence variant, and the consequence comes from its
     * primary transcript.
     */
    private SeqVarData populateSeqVarData(CallDetails details, OrganismInfo organism) {
        Object transcriptId = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_ID, details, organism);
        Object proteinId = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID, details, organism);
        Object hgvscVal = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC, details, organism);
        Object hgvspVal = SampleCallModel.getSeqVarColumnValue(ColumnIdentifier.SV_TRANSCRIPTS_HGVSP, details, organism);
        IAETranscript transcript = details.primaryTranscript;
        return new SeqVarData(details.sequenceVariant.getRefAllele(),
                details.sequenceVariant.getAltAllele(),
                transcriptId == null ? null : transcriptId.toString(),
                proteinId == null ? null : proteinId.toString(),
                hgvscVal == null ? null : hgvscVal.toString(),
                hgvspVal == null ? null : hgvspVal.toString(),
                transcript.getConsequence()
        );
    }

    /**
     * Returns the genes overlapping the call's region with duplicates removed in first-seen order;
     * for example, overlap values [A, B, A] give [A, B]. When no gene overlaps, the list is empty
     * and so are the relevant-gene lists built from it.
     */
    private List<String> getGeneNamesFromCallDetails(CallDetails details, OrganismInfo organism) {
        return organism.genes().getOverlapping(details.region)
                .extractValuesAsList().stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * The sample's phenotype factor holds serialized IDs. Each ID is looked up in the HPO accessor
     * and copied into a Phenotype carrying only its ID and label, then collected into an
     * observable set.
     */
    private ObservableSet<Phenotype> retrievePhenotypes(SampleInfo sampleInfo, HPOAccessor hpoAccessor) {
        String initialValue = sampleInfo.getFactor(Sample.PHENOTYPES());
        Set<String> ids = HPO.deserializePhenotypeIds(initialValue);
        return ids.stream()
                .map(hpoAccessor::get)
                .map(phenotype -> new Phenotype(phenotype.getId(), phenotype.getLabel()))
                .collect(Collectors.toCollection(() -> FXCollections.observableSet(new Phenotype[0])));
    }

    /**
     * Wraps each gene name, in order, in a GeneInfo carrying only the name.
     */
    private ObservableList<GeneInfo> retrieveRelevantGenes(CallDetails details, OrganismInfo organism) {
        List<String> genes = getGeneNamesFromCallDetails(details, organism);
        ObservableList<GeneInfo> geneInfos = FXCollections.observableArrayList();
        for (String gene : genes) {
            geneInfos.add(GeneInfo.builder().name(gene).build());
        }
        return geneInfos;
    }

    /**
     * Works like retrieveRelevantGenes but builds OncoGeneInfo rows, whose oncogene and
     * tumor-suppressor flags the onco gene editor toggles.
     */
    private ObservableList<OncoGeneInfo> retrieveRelevantOncoGenes(CallDetails details, OrganismInfo organism) {
        List<String> genes = getGeneNamesFromCallDetails(details, organism);
        ObservableList<OncoGeneInfo> geneInfos = FXCollections.observableArrayList();
        for (String gene : genes) {
            geneInfos.add(OncoGeneInfo.oncoGeneInfoBuilder().name(gene).build());
        }
        return geneInfos;
    }

    /**
     * The map always has both a WHO and an ONCOTREE entry, each holding zero or one term, so no
     * source key is ever missing.
     */
    private HashMap<CancerTypeSource, List<String>> retrieveCancerTypes(SampleInfo sampleInfo) {
        HashMap<CancerTypeSource, List<String>> cancerTypes = new HashMap<>();
        cancerTypes.put(CancerTypeSource.WHO, retrieveCancerTypes(sampleInfo, Sample.CANCER_WHO()));
        cancerTypes.put(CancerTypeSource.ONCOTREE, retrieveCancerTypes(sampleInfo, Sample.CANCER_ONCOTREE()));
        return cancerTypes;
    }

    /**
     * Reads one sample factor. A null factor gives an empty list, and any other value, even a
     * blank one, gives a one-element list.
     */
    private List<String> retrieveCancerTypes(SampleInfo sampleInfo, String key) {
        ObservableList<String> cancerTypes = FXCollections.observableArrayList();
        String term = sampleInfo.getFactor(key);
        if (term != null) {
            cancerTypes.add(term);
        }
        return cancerTypes;
    }
}
