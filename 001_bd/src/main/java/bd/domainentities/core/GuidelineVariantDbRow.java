package bd.domainentities.core;

/**
 * One stored row of a sample's guideline-variant checklist: the guideline variant and whether it
 * was marked detected or not detected (neither while unreviewed).
 */
public class GuidelineVariantDbRow {
    private final String guideline;
    private final boolean detected;
    private final boolean notDetected;

    public GuidelineVariantDbRow(String guideline, boolean detected, boolean notDetected) {
        this.guideline = guideline;
        this.detected = detected;
        this.notDetected = notDetected;
    }

    public static GuidelineVariantDbRow apply(String guideline, boolean detected, boolean notDetected) {
        return new GuidelineVariantDbRow(guideline, detected, notDetected);
    }

    public String guideline() {
        return guideline;
    }

    public boolean detected() {
        return detected;
    }

    public boolean notDetected() {
        return notDetected;
    }
}
