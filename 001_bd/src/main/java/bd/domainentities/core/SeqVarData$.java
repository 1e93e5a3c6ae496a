package bd.domainentities.core;

/**
 * The attribute names of {@link SeqVarData} (what sample queries on sequence variant data match).
 */
public final class SeqVarData$ {
    /**
     * Single instance through which the attribute keys are read. EVENTS_KEY and
     * CLASSIFICATION_SUMMARY name both an attribute and a child entry below "seqvar".
     */
    public static final SeqVarData$ MODULE$ = new SeqVarData$();

    private SeqVarData$() {
    }

    public String DATA_TYPE_NAME() {
        return "data_type_name";
    }

    public String SETTING_NAME_KEY() {
        return "setting_name";
    }

    /** Present once annotated variants are stored. */
    public String EVENTS_KEY() {
        return "events";
    }

    /** Present once the classification summary is stored. */
    public String CLASSIFICATION_SUMMARY() {
        return "classification_summary";
    }
}
