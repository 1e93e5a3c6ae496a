/*
 * Defines the Affymetrix CEL file processing type, whose one default parameter is a Normalization
 * choice built from the values Quantile and None; cloneType copies it through the protected
 * constructor.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "Affymetrix CEL" data type.
 */
public class AffyCelFileType extends FileProcessingType {

    public AffyCelFileType() {
        super(NAME(), Params.of(Params.choice("Normalization", "Quantile", "Quantile", "None")));
    }

    protected AffyCelFileType(AffyCelFileType other) {
        super(other);
    }

    public static String NAME() {
        return "Affymetrix CEL";
    }

    @Override
    public AffyCelFileType cloneType() {
        return new AffyCelFileType(this);
    }
}
