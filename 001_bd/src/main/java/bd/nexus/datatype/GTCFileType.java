/*
 * Declares the Illumina GTC data type. Its single setting, 'Cluster File', starts empty, and
 * cloneType keeps the subclass.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Illumina GTC" data type.
 */
public class GTCFileType extends FileProcessingType {

    public GTCFileType() {
        super(NAME(), Params.of(Params.param("Cluster File", "")));
    }

    protected GTCFileType(GTCFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Illumina GTC";
    }

    @Override
    public GTCFileType cloneType() {
        return new GTCFileType(this);
    }
}
