package bd.nexus.datatype;

import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.Collections;

/**
 * The "OGM BAM Self-Reference" data type: OGM molecule alignments processed against their own genome-wide coverage. The choices of its file parameters are the
 * files the organism build offers.
 */
public class OgmBamSelfRefFileType extends FileProcessingType {

    public OgmBamSelfRefFileType(scala.collection.immutable.List<String> ogmBafClusterFiles, scala.collection.immutable.List<String> genomeMaskingLabels) {
        // Unlike the multiscale type, this one adds the self-reference BAM step. Either choice
        // list may be empty.
        super(NAME(), Params.of(choiceOf("BAF Cluster File", ogmBafClusterFiles), choiceOf("Genome Masking", genomeMaskingLabels)), Collections.singletonList(StepAdapterBuilder.selfRefBamStep()));
    }

    public OgmBamSelfRefFileType() {
        // Both choice lists are empty, so the two parameters exist but offer nothing to pick.
        this(scala.collection.immutable.List$.MODULE$.empty(), scala.collection.immutable.List$.MODULE$.empty());
    }

    protected OgmBamSelfRefFileType(OgmBamSelfRefFileType other) {
        super(other);
    }

    public static String NAME() {
        return OgmBamSelfRefFileType$.MODULE$.NAME();
    }

    /**
     * The resource file (in the organism build's folder) listing the genome masking choices.
     */
    public static String GENOME_MASKING_CONFIG_FILE() {
        return OgmBamSelfRefFileType$.MODULE$.GENOME_MASKING_CONFIG_FILE();
    }

    @Override
    public OgmBamSelfRefFileType cloneType() {
        return new OgmBamSelfRefFileType(this);
    }
}
