package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;

/**
 * The "Agilent Feature Extraction" data type (Agilent CGH and CGH+SNP arrays).
 */
public class AgilentFEFileType extends FileProcessingType {

    public AgilentFEFileType() {
        // Defaults: ratios are read from the LogRatio column, and flagged features are left out.
        super(NAME(), Params.of(Params.param("Log Ratio Column", "LogRatio"), Params.param("Exclude Flagged Features", Boolean.TRUE)));
    }

    protected AgilentFEFileType(AgilentFEFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Agilent Feature Extraction";
    }

    /**
     * SNP arrays are genotyped against a reference genotype chosen at upload.
     */
    @Override
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        // The Agilent creator is needed so that the reference genotype chosen at upload is
        // recorded on each sample.
        return new AgilentFESampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    public AgilentFEFileType cloneType() {
        return new AgilentFEFileType(this);
    }
}
