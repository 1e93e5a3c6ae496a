/*
 * Forwards each call to the single SampleClass$ instance so that Java code can reach class names
 * and attribute lists through static methods. NAMES and readOnlyAttributeNames build a new array
 * on each call.
 */
package bd.domainentities;

/**
 * Static access to {@link SampleClass$}.
 */
public final class SampleClass {
    private SampleClass() {
    }

    public static String ARRAY_ONLY() {
        return SampleClass$.MODULE$.ARRAY_ONLY();
    }

    public static String NGS_ARRAY() {
        return SampleClass$.MODULE$.NGS_ARRAY();
    }

    public static String GXA_CYTO() {
        return SampleClass$.MODULE$.GXA_CYTO();
    }

    public static String LOW_RES_WGS() {
        return SampleClass$.MODULE$.LOW_RES_WGS();
    }

    public static String METH_CN() {
        return SampleClass$.MODULE$.METH_CN();
    }

    public static String OGM() {
        return SampleClass$.MODULE$.OGM();
    }

    public static String OGM_ONLY() {
        return SampleClass$.MODULE$.OGM_ONLY();
    }

    public static String[] NAMES() {
        return SampleClass$.MODULE$.NAMES();
    }

    public static String[] attributeNames(String sampleClass) {
        return SampleClass$.MODULE$.attributeNames(sampleClass);
    }

    /**
     * OGM and OGM_ONLY get the OGM job id attribute. A null or empty class counts as ARRAY_ONLY
     * and gets none.
     */
    public static String[] readOnlyAttributeNames(String sampleClass) {
        return SampleClass$.MODULE$.readOnlyAttributeNames(sampleClass);
    }
}
