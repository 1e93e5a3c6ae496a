package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Affymetrix OncoScan OSCHP" data type. OSCHP files carry tumor-specific sample attributes,
 * which become attributes of samples of this type.
 */
public class AffyOncoScanFileType extends FileProcessingType {

    public AffyOncoScanFileType() {
        // TuScan copy number is used unless the setting is turned off.
        super(NAME(), Params.of(Params.param("Use TuScan Copy Number", Boolean.TRUE)));
    }

    protected AffyOncoScanFileType(AffyOncoScanFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Affymetrix OncoScan OSCHP";
    }

    /**
     * The sample attributes read from OSCHP files.
     */
    public static String[] fileSampleAttributes() {
        // A new array on each call, so a caller may change it without affecting other callers.
        return new String[]{"TuScan Ploidy", "TuScan Aberrant Cell Fraction", "MAPD", "ndSNPQC"};
    }

    @Override
    public AffyOncoScanFileType cloneType() {
        return new AffyOncoScanFileType(this);
    }
}
