/*
 * Declares the GxA Cyto data type, with one initially empty 'Cluster File' setting.
 * FileProcessingTypes$ keeps it out of the array types and offers it only to its own sample class.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Illumina GxA Cyto" data type.
 */
public class GxACytoFileType extends FileProcessingType {

    public GxACytoFileType() {
        super(NAME(), Params.of(Params.param("Cluster File", "")));
    }

    protected GxACytoFileType(GxACytoFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Illumina GxA Cyto";
    }

    @Override
    public GxACytoFileType cloneType() {
        return new GxACytoFileType(this);
    }
}
