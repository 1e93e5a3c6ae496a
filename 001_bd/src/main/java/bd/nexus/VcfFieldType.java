package bd.nexus;

import htsjdk.variant.vcf.VCFHeaderLineType;

/**
 * How the values of a custom VCF INFO field are read: the VCF header's Type, one constant each.
 */
public enum VcfFieldType {
    INTEGER, FLOAT, FLAG, CHAR, STRING;

    /**
     * The field type of an htsjdk header line type.
     */
    public static VcfFieldType HTS2BDI(VCFHeaderLineType type) {
        switch (type) {
            case Integer:
                return INTEGER;
            case Float:
                return FLOAT;
            case Flag:
                return FLAG;
            case Character:
                return CHAR;
            default:
                // String and any other header type are read as text.
                return STRING;
        }
    }
}
