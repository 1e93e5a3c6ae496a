package bd.nexus.datatype;

import bd.nexus.settings.Params;
import bd.nexus.settings.StepAdapterBuilder;

import java.util.Collections;

/**
 * The "BAM Self-Reference" data type: NGS BAM processed against its own genome-wide read depth. The choices of its file parameters are the
 * files the organism build offers.
 */
public class BAMSelfRefFileType extends FileProcessingType {

    public BAMSelfRefFileType(scala.collection.immutable.List<String> snpFiles, scala.collection.immutable.List<String> genomeMaskingLabels) {
        // Two file choices, SNP file and genome masking, and a single processing step, the
        // self-reference BAM step.
        super(NAME(), Params.of(choiceOf("SNP File", snpFiles), choiceOf("Genome Masking", genomeMaskingLabels)), Collections.singletonList(StepAdapterBuilder.selfRefBamStep()));
    }

    public BAMSelfRefFileType() {
        // The no-argument form offers no SNP files and no masking labels.
        this(scala.collection.immutable.List$.MODULE$.empty(), scala.collection.immutable.List$.MODULE$.empty());
    }

    protected BAMSelfRefFileType(BAMSelfRefFileType other) {
        super(other);
    }

    public static String NAME() {
        return BAMSelfRefFileType$.MODULE$.NAME();
    }

    /**
     * The resource file (in the organism build's folder) listing the genome masking choices.
     */
    public static String GENOME_MASKING_CONFIG_FILE() {
        return BAMSelfRefFileType$.MODULE$.GENOME_MASKING_CONFIG_FILE();
    }

    @Override
    public BAMSelfRefFileType cloneType() {
        return new BAMSelfRefFileType(this);
    }
}
