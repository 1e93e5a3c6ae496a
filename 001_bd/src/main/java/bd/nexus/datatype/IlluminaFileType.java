/*
 * Declares the Illumina Final Report data type. Its two settings default to the column headings
 * 'Log R Ratio' and 'B Allele Freq', and cloneType returns the same subclass.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Illumina Final Report" data type.
 */
public class IlluminaFileType extends FileProcessingType {

    public IlluminaFileType() {
        super(NAME(), Params.of(Params.param("Log R Ratio Column", "Log R Ratio"), Params.param("B Allele Freq Column", "B Allele Freq")));
    }

    protected IlluminaFileType(IlluminaFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Illumina Final Report";
    }

    @Override
    public IlluminaFileType cloneType() {
        return new IlluminaFileType(this);
    }
}
