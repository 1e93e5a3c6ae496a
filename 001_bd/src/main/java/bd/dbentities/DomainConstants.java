/*
 * Static entry points that forward to the DomainConstants$ singleton, so Java callers need not go
 * through MODULE$.
 */
package bd.dbentities;

/**
 * Static access to {@link DomainConstants$}.
 */
public final class DomainConstants {
    private DomainConstants() {
    }

    public static scala.collection.immutable.Map<String, String> SAMPLE_CLASS_DISPLAY_NAME_MAP() {
        return DomainConstants$.MODULE$.SAMPLE_CLASS_DISPLAY_NAME_MAP();
    }

    public static String sampleClassDisplayName(String sampleClass) {
        return DomainConstants$.MODULE$.sampleClassDisplayName(sampleClass);
    }
}
