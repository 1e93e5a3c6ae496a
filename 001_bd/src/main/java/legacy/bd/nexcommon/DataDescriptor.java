package legacy.bd.nexcommon;

import java.util.Map;

/**
 * What a sample descriptor says about one sample: its name, factor values, processing type, the
 * descriptor header's extra key/value pairs, the processing parameters (file columns resolved to
 * paths) and the extra columns.
 */
public class DataDescriptor {

    public final String name;
    public final Map<String, String> factors;
    public final String processingType;
    public final Map<String, String> aux;
    public final Map<String, String> processingParameters;
    public final Map<String, String> extraColumns;

    /**
     * The maps are stored as passed, not copied, so a caller's later changes to them show through
     * here.
     */
    public DataDescriptor(String name, Map<String, String> factors, String processingType, Map<String, String> aux,
                          Map<String, String> processingParameters, Map<String, String> extraColumns) {
        this.name = name;
        this.factors = factors;
        this.processingType = processingType;
        this.aux = aux;
        this.processingParameters = processingParameters;
        this.extraColumns = extraColumns;
    }
}
