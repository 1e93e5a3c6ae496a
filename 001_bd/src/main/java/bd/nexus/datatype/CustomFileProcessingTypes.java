package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * Site-defined CNV file formats (custom file types): loaded as text tables whose columns the
 * custom file type names, under the "Custom" manufacturer.
 */
public final class CustomFileProcessingTypes {
    private CustomFileProcessingTypes() {
    }

    public static String CUSTOM_MANUFACTURER() {
        return "Custom";
    }

    /**
     * The file processing type of the custom file type of that name.
     */
    public static FileProcessingType create(String dataType) {
        // A new type on each call, named after the data type; one header line is skipped by
        // default.
        return new FileProcessingType(dataType, Params.of(Params.param("Skip Header Lines", 1)));
    }
}
