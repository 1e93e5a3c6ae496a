package bd.domainentities.core;

/**
 * Keys of the classification summaries (events counted by classification).
 */
public final class EventClassificationSummary$ {
    /**
     * The one shared instance; the private constructor allows no other.
     */
    public static final EventClassificationSummary$ MODULE$ = new EventClassificationSummary$();

    private EventClassificationSummary$() {
    }

    /**
     * The key of the count of events without a classification: the empty classification (the
     * home page and the sample info export read the unclassified count under "").
     */
    public String UNCLASSIFIED() {
        return "";
    }
}
