/*
 * Defines the Affymetrix CYCHP file processing type, whose one default parameter turns on the
 * smoothed log2 ratio; cloneType copies it through the protected copy constructor.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Affymetrix CYCHP" data type.
 */
public class AffyCYCHPFileType extends FileProcessingType {

    public AffyCYCHPFileType() {
        super(NAME(), Params.of(Params.param("Use Smoothed Log2 Ratio", Boolean.TRUE)));
    }

    protected AffyCYCHPFileType(AffyCYCHPFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Affymetrix CYCHP";
    }

    @Override
    public AffyCYCHPFileType cloneType() {
        return new AffyCYCHPFileType(this);
    }
}
