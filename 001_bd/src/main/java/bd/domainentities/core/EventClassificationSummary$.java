package bd.domainentities.core;

/**
 * Keys of the classification summaries (events counted by classification).
 */
public final class EventClassificationSummary$ {
    public static final EventClassificationSummary$ MODULE$ = new EventClassificationSummary$();

    private EventClassificationSummary$() {
    }

    /** The count of events without a classification. */
    public String UNCLASSIFIED() {
        return "Unclassified";
    }
}
