package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.Collections;

/**
 * The "BAM Multiscale" data type: NGS BAM processed against a multiscale reference of normal samples. The choices of its file parameters are the
 * files the organism build offers.
 */
public class BAMMultiscaleFileType extends FileProcessingType {

    public BAMMultiscaleFileType(scala.collection.immutable.List<String> snpFiles) {
        // No processing steps: the step list is empty, unlike the self-reference type.
        super(NAME(), Params.of(choiceOf("SNP File", snpFiles)), Collections.emptyList());
    }

    public BAMMultiscaleFileType() {
        // The no-argument form offers no SNP files to choose from.
        this(scala.collection.immutable.List$.MODULE$.empty());
    }

    protected BAMMultiscaleFileType(BAMMultiscaleFileType other) {
        super(other);
    }

    public static String NAME() {
        return BAMMultiscaleFileType$.MODULE$.NAME();
    }

    /**
     * Processing needs the multiscale reference chosen at upload.
     */
    @Override
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        // The CN reference creator records the multiscale reference chosen at upload on each
        // sample.
        return new CnRefSampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    public BAMMultiscaleFileType cloneType() {
        return new BAMMultiscaleFileType(this);
    }
}
