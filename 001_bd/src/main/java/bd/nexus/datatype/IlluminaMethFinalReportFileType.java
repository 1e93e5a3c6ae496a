/*
 * Declares the Illumina methylation final-report data type, whose one numeric setting is a
 * detection p-value threshold of 0.01 by default. Loading goes to CnRefSampleCreator instead of
 * DefaultDNASampleCreator. cloneType returns this subclass, so copies keep that creator.
 */
package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;

/**
 * The "Illumina Methylation Final Report" data type.
 */
public class IlluminaMethFinalReportFileType extends FileProcessingType {

    public IlluminaMethFinalReportFileType() {
        super(NAME(), Params.of(Params.param("Detection P-value Threshold", 0.01)));
    }

    protected IlluminaMethFinalReportFileType(IlluminaMethFinalReportFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Illumina Methylation Final Report";
    }

    /**
     * Methylation CN is computed against a reference built from normal samples.
     */
    @Override
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        return new CnRefSampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    public IlluminaMethFinalReportFileType cloneType() {
        return new IlluminaMethFinalReportFileType(this);
    }
}
