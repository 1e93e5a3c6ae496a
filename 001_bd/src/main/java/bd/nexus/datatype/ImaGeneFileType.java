/*
 * Defines the "ImaGene" file-processing data type with one "Experiment Channel" choice parameter
 * over Cy3 and Cy5; cloneType copies an instance through the protected copy constructor.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "ImaGene" data type.
 */
public class ImaGeneFileType extends FileProcessingType {

    public ImaGeneFileType() {
        super(NAME(), Params.of(Params.choice("Experiment Channel", "Cy5", "Cy3", "Cy5")));
    }

    protected ImaGeneFileType(ImaGeneFileType other) {
        super(other);
    }

    public static String NAME() {
        return "ImaGene";
    }

    @Override
    public ImaGeneFileType cloneType() {
        return new ImaGeneFileType(this);
    }
}
