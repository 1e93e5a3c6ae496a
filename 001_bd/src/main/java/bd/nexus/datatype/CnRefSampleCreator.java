package bd.nexus.datatype;

import bd.domainentities.core.BamReference;
import bd.domainentities.core.MethCnReference;
import bd.domainentities.core.Project;

import java.util.Collections;
import java.util.Map;

/**
 * Creates samples of data types processed against a CN reference (multiscale BAM, OGM BAM,
 * methylation); the reference chosen at upload is recorded with each sample.
 */
public class CnRefSampleCreator extends DefaultDNASampleCreator {
    /**
     * Null until set; while it is null or empty, no reference attribute is added.
     */
    private String referenceFile;

    public CnRefSampleCreator(FileProcessingType fileProcessingType, String manufacturer, String platform,
                              String organism, String build, String user, String host, Project project) {
        super(fileProcessingType, manufacturer, platform, organism, build, user, host, project);
    }

    public void setReferenceFile(String referenceFile) {
        this.referenceFile = referenceFile;
    }

    /**
     * The attribute naming the reference, by the kind of reference the data type uses.
     */
    private String referenceAttribute() {
        // The OGM multiscale BAM check comes first. Both methylation types use the methylation
        // reference, and every other type uses the BAM reference.
        if (FileProcessingTypes.isOgmBamMsr(dataType())) {
            return BamReference.OGM_BAM_ENTITY_TYPE();
        } else if (IlluminaMethFinalReportFileType.NAME().equals(dataType()) || IlluminaMethIdatFileType.NAME().equals(dataType())) {
            return MethCnReference.ENTITY_TYPE();
        }
        return BamReference.ENTITY_TYPE();
    }

    @Override
    protected Map<String, String> extraAttributes() {
        // A single entry, keyed by the attribute for the kind of reference the data type uses.
        return referenceFile == null || referenceFile.isEmpty()
                ? Collections.emptyMap()
                : Collections.singletonMap(referenceAttribute(), referenceFile);
    }
}
