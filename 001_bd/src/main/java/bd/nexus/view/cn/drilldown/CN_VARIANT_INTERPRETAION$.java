package bd.nexus.view.cn.drilldown;

/**
 * The copy number event variant interpretations, saved as one field of the sample review.
 */
public final class CN_VARIANT_INTERPRETAION$ implements SampleReviewFieldUpdate {
    public static final CN_VARIANT_INTERPRETAION$ MODULE$ = new CN_VARIANT_INTERPRETAION$();

    private CN_VARIANT_INTERPRETAION$() {
    }

    @Override
    public PersistConverter converter() {
        // The converter's name and this field's toString are spelled differently, so the two
        // strings cannot stand in for each other.
        return PersistConverter.CN_VARIANT_INTERPRETATION;
    }

    @Override
    public String toString() {
        return "CN_VARIANT_INTERPRETAION";
    }
}
