/*
 * Declares the methylation IDAT data type, with the same 0.01 detection p-value threshold default
 * as the final-report type. Loading goes through IlluminaMethIdatSampleCreator, which groups red
 * and green channel files into one sample. cloneType keeps the subclass, so copies still pick that
 * creator.
 */
package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;

/**
 * The "Illumina Methylation IDAT" data type: a sample is a pair of red and green IDAT files.
 */
public class IlluminaMethIdatFileType extends FileProcessingType {

    public IlluminaMethIdatFileType() {
        super(NAME(), Params.of(Params.param("Detection P-value Threshold", 0.01)));
    }

    protected IlluminaMethIdatFileType(IlluminaMethIdatFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Illumina Methylation IDAT";
    }

    @Override
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        return new IlluminaMethIdatSampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    public IlluminaMethIdatFileType cloneType() {
        return new IlluminaMethIdatFileType(this);
    }
}
