package bd.nexus.datatype;

/**
 * Site-defined VCF formats (custom VCF file types) for SeqVar data.
 */
public final class CustomVcfProcessingTypes {
    private CustomVcfProcessingTypes() {
    }

    /**
     * The path segment under which SeqVar settings of custom VCF types are kept.
     */
    public static String CUSTOM() {
        // Changing this moves where the settings of custom VCF types are looked up.
        return "Custom";
    }
}
