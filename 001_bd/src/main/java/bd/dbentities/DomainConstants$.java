package bd.dbentities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names shared by the domain entities and the queries: the built-in sample attribute (factor)
 * names, and the sample classes with the names shown for them.
 */
public final class DomainConstants$ {
    /**
     * The single instance. DomainConstants forwards to its methods.
     */
    public static final DomainConstants$ MODULE$ = new DomainConstants$();

    private final scala.collection.immutable.Map<String, String> sampleClassDisplayNames;

    private DomainConstants$() {
        // Maps the stored class to the display name: "OGM" is shown as "OGM + NGS", and "OGM_ONLY"
        // as "OGM".
        Map<String, String> names = new LinkedHashMap<>();
        names.put("ARRAY_ONLY", "Array");
        names.put("NGS_ARRAY", "NGS");
        names.put("GXA_CYTO", "GxA Cyto");
        names.put("LOW_RES_WGS", "Low-pass WGS");
        names.put("METH_CN", "Methylation Array");
        names.put("OGM", "OGM + NGS");
        names.put("OGM_ONLY", "OGM");
        sampleClassDisplayNames = EventConstants$.toImmutable(names);
    }

    /** The sample attribute holding the name shown for a sample. */
    public String SAMPLE_DISPLAY_NAME() {
        return "Display Name";
    }

    /** The sample attribute holding the sample's gender. */
    public String SAMPLE_GENDER() {
        return "Gender";
    }

    /** Sample class (as stored on a sample type) to the name shown for it. */
    public scala.collection.immutable.Map<String, String> SAMPLE_CLASS_DISPLAY_NAME_MAP() {
        return sampleClassDisplayNames;
    }

    /** The name shown for a sample class; an unknown class is shown as stored. */
    public String sampleClassDisplayName(String sampleClass) {
        // An unknown class, such as "FOO", comes back unchanged.
        return sampleClassDisplayNames.contains(sampleClass) ? sampleClassDisplayNames.apply(sampleClass) : sampleClass;
    }
}
