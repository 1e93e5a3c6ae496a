package bd.nexus.admin.sampleImport.ncn;

import bd.collections.genome.GenomeData;
import bd.dbentities.io.iae.gson.IAEPosition;

import java.util.List;

/**
 * Sequence variant data read from tabbed files with Chromosome, Start, End,
 * Annotations and Effect columns.
 */
interface NCNSeqVarType {

    /**
     * Column names expected in the variant files.
     */
    static final String NCN_CHR = "Chromosome";
    static final String NCN_START = "Start";
    static final String NCN_END = "End";
    static final String NCN_ANNOT = "Annotations";
    static final String NCN_EFFECT = "Effect";

    String getDataType();

    String getProcessingTypeName();

    List<IAEPosition> getPositions();

    /**
     * Sets the variant calls of the sample.
     *
     * @param calls
     */
    void setSeqVarCalls(GenomeData calls);
}
