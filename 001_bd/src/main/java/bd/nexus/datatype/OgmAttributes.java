package bd.nexus.datatype;

/**
 * Names shared by the OGM (Bionano) data types.
 */
public final class OgmAttributes {
    /**
     * This class holds only names, and the private constructor keeps it from being instantiated.
     */
    private OgmAttributes() {
    }

    /**
     * Sample attribute holding the id of the Bionano Access job the sample's data came from.
     */
    public static String JOB_ID() {
        return "OGM Job ID";
    }

    /**
     * File name ending of the SV/CNV VCF files exported by Bionano Access.
     */
    public static String VCF_FILE_EXTENSION() {
        return ".vcf";
    }
}
