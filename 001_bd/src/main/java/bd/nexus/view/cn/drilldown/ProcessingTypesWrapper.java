package bd.nexus.view.cn.drilldown;

import bd.nexus.DNAProcessingType;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.operations.AberrantCellFractionCalculator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The processing settings of a sample as the plots need them: the copy number call thresholds,
 * the zygosity thresholds and whether B allele frequencies are shown at all.
 */
public class ProcessingTypesWrapper {

    private final FileProcessingType fileProcType;
    private final DNAProcessingType dnaProcType;

    /**
     * @param fileProcType the sample's file processing settings, null when unknown
     * @param dnaProcType the sample's DNA processing settings, null when unknown
     */
    public ProcessingTypesWrapper(FileProcessingType fileProcType, DNAProcessingType dnaProcType) {
        this.fileProcType = fileProcType;
        this.dnaProcType = dnaProcType;
    }

    /**
     * The log ratio call thresholds per chromosome (for the sample's and control's sex); null
     * without DNA processing settings or without an analysis step in them.
     */
    public List<Map<String, String>> getCnCallThresholds(OrganismInfo organism, Gender sampleGender, Gender controlGender) {
        // File settings are passed along even when null. The result is null without DNA settings.
        return dnaProcType == null ? null : dnaProcType.getCNCallThresholds(fileProcType, organism, sampleGender, controlGender);
    }

    /** The zygosity thresholds ("Homozygous Low", "Homozygous High", "Imbalance"); empty when there are none. */
    public Map<String, String> getZygosityThresholds() {
        // Gives an empty map rather than null when there are no DNA settings.
        return dnaProcType == null ? Collections.emptyMap() : dnaProcType.getZygosityThresholds();
    }

    /** False for data types without B allele frequencies (two-colour CGH, OGM copy number). */
    public boolean shouldShowBaf() {
        // Without file settings BAF is shown. Only a file type the calculator flags hides it.
        return fileProcType == null || !AberrantCellFractionCalculator.shouldIgnoreBaf(fileProcType.getName());
    }
}
