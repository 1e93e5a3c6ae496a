package bd.domainentities;

import java.util.Arrays;
import java.util.List;

/**
 * The sample classes a sample type can belong to. A class decides which licence counts its samples
 * and which data modalities (copy number, sequence variants, structural variants) its types have
 * by default or may switch on, and it may bring sample attributes of its own. A type stored without
 * a class is an array type.
 */
public final class SampleClass$ {
    /**
     * This is the single instance; SampleClass forwards to it.
     */
    public static final SampleClass$ MODULE$ = new SampleClass$();

    private static final String ARRAY_ONLY = "ARRAY_ONLY";
    private static final String NGS_ARRAY = "NGS_ARRAY";
    private static final String GXA_CYTO = "GXA_CYTO";
    private static final String LOW_RES_WGS = "LOW_RES_WGS";
    private static final String METH_CN = "METH_CN";
    private static final String OGM = "OGM";
    private static final String OGM_ONLY = "OGM_ONLY";

    /** The sample attribute of optical genome mapping samples naming their job on the OGM server. */
    public static final String OGM_JOB_ID = "OGM Job ID";

    private static final String[] NO_NAMES = new String[0];

    private SampleClass$() {
    }

    public String ARRAY_ONLY() {
        return ARRAY_ONLY;
    }

    public String NGS_ARRAY() {
        return NGS_ARRAY;
    }

    public String GXA_CYTO() {
        return GXA_CYTO;
    }

    public String LOW_RES_WGS() {
        return LOW_RES_WGS;
    }

    public String METH_CN() {
        return METH_CN;
    }

    public String OGM() {
        return OGM;
    }

    public String OGM_ONLY() {
        return OGM_ONLY;
    }

    public String[] NAMES() {
        // Each call returns a new array, so callers may change it.
        return new String[]{ARRAY_ONLY, NGS_ARRAY, GXA_CYTO, LOW_RES_WGS, METH_CN, OGM, OGM_ONLY};
    }

    private static String normalized(String sampleClass) {
        // An unset class (null or "") counts as ARRAY_ONLY in every check below.
        return sampleClass == null || sampleClass.isEmpty() ? ARRAY_ONLY : sampleClass;
    }

    private static boolean in(String sampleClass, String... classes) {
        return Arrays.asList(classes).contains(normalized(sampleClass));
    }

    /** Whether a new type of this class starts with copy number data. */
    public boolean initCNV(String sampleClass) {
        // An unknown class name is not normalized. It matches none of the listed classes, so only
        // this check is true for it.
        return !in(sampleClass, OGM_ONLY);
    }

    /** Whether copy number data may be switched on or off for types of this class. */
    public boolean selectableCNV(String sampleClass) {
        return in(sampleClass, NGS_ARRAY, OGM);
    }

    /** Whether a new type of this class starts with sequence variant data. */
    public boolean initSeqVar(String sampleClass) {
        return in(sampleClass, NGS_ARRAY);
    }

    /** Whether sequence variant data may be switched on or off for types of this class. */
    public boolean selectableSeqVar(String sampleClass) {
        return in(sampleClass, NGS_ARRAY, METH_CN, OGM);
    }

    /** Whether a new type of this class starts with structural variant data. */
    public boolean initSv(String sampleClass) {
        return in(sampleClass, OGM, OGM_ONLY);
    }

    /** Whether structural variant data may be switched on or off for types of this class. */
    public boolean selectableSv(String sampleClass) {
        return in(sampleClass, NGS_ARRAY);
    }

    /** Editable sample attributes every type of the class has. */
    public String[] attributeNames(String sampleClass) {
        // The same shared zero-length array is returned for every class.
        return NO_NAMES;
    }

    /** Sample attributes every type of the class has and that are filled in by the upload only. */
    public String[] readOnlyAttributeNames(String sampleClass) {
        // Each call returns a new array.
        return in(sampleClass, OGM, OGM_ONLY) ? new String[]{OGM_JOB_ID} : new String[0];
    }

    /** Per-sample data attributes (quality measures) the class's processing adds. */
    public String[] extraDNAAttributes(String sampleClass) {
        return in(sampleClass, OGM, OGM_ONLY) ? OGM_QC_ATTRIBUTES.toArray(new String[0]) : NO_NAMES;
    }

    /** The heading the sample information shows above {@link #extraDNAAttributes(String)}. */
    public String getExtraDNAAttributesTitle(String sampleClass) {
        return in(sampleClass, OGM, OGM_ONLY) ? "OGM Quality Control" : "";
    }

    /**
     * Static fields are set in text order, so this one is set after MODULE$. The constructor must
     * therefore not use any method that reads it.
     */
    private static final List<String> OGM_QC_ATTRIBUTES = Arrays.asList(
            "Total DNA (>= 150kbp)", "N50 (>= 150kbp)", "Average label density", "Map rate", "Effective coverage");
}
