package bd.nexus.view.cn.drilldown;

/**
 * The copy number event notes, saved as one field of the sample review.
 */
public final class CN_NOTES$ implements SampleReviewFieldUpdate {
    /**
     * The only instance; the constructor is private.
     */
    public static final CN_NOTES$ MODULE$ = new CN_NOTES$();

    private CN_NOTES$() {
    }

    @Override
    public PersistConverter converter() {
        // Saved as the CN_NOTES table.
        return PersistConverter.CN_NOTES;
    }

    @Override
    public String toString() {
        return "CN_NOTES";
    }
}
