/*
 * Defines the Affymetrix CytoScan XON file processing type, which has the same single smoothed
 * log2 ratio switch as CYCHP; cloneType builds a copy through the protected copy constructor.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Affymetrix CytoScan XON" data type.
 */
public class AffyCytoScanXONFileType extends FileProcessingType {

    public AffyCytoScanXONFileType() {
        super(NAME(), Params.of(Params.param("Use Smoothed Log2 Ratio", Boolean.TRUE)));
    }

    protected AffyCytoScanXONFileType(AffyCytoScanXONFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Affymetrix CytoScan XON";
    }

    @Override
    public AffyCytoScanXONFileType cloneType() {
        return new AffyCytoScanXONFileType(this);
    }
}
