package bd.nexus.datatype;

import bd.domainentities.core.Project;
import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.Collections;

/**
 * The "OGM BAM Multiscale" data type: OGM molecule alignments processed against a multiscale reference. The choices of its file parameters are the
 * files the organism build offers.
 */
public class OgmBamMsrFileType extends FileProcessingType {

    /**
     * The BAF cluster file choices are exactly the given list, and an empty list gives a parameter
     * with nothing to pick. No processing steps are added.
     */
    public OgmBamMsrFileType(scala.collection.immutable.List<String> ogmBafClusterFiles) {
        super(NAME(), Params.of(choiceOf("BAF Cluster File", ogmBafClusterFiles)), Collections.emptyList());
    }

    public OgmBamMsrFileType() {
        // This form offers no cluster files. Use the list constructor to fill in the choices.
        this(scala.collection.immutable.List$.MODULE$.empty());
    }

    protected OgmBamMsrFileType(OgmBamMsrFileType other) {
        super(other);
    }

    public static String NAME() {
        return OgmBamMsrFileType$.MODULE$.NAME();
    }

    /**
     * Processing needs the multiscale reference chosen at upload.
     */
    @Override
    public DNASampleCreator getDNASampleCreator(String manufacturer, String platform, String organism, String build,
                                                String user, String host, Project project) {
        return new CnRefSampleCreator(this, manufacturer, platform, organism, build, user, host, project);
    }

    @Override
    public OgmBamMsrFileType cloneType() {
        return new OgmBamMsrFileType(this);
    }
}
