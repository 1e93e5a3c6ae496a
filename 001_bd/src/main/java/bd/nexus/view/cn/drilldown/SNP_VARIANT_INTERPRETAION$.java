package bd.nexus.view.cn.drilldown;

/**
 * The zygosity event variant interpretations, saved as one field of the sample review.
 */
public final class SNP_VARIANT_INTERPRETAION$ implements SampleReviewFieldUpdate {
    /**
     * The only instance, since the constructor is private. Identity comparison with MODULE$
     * therefore distinguishes this field.
     */
    public static final SNP_VARIANT_INTERPRETAION$ MODULE$ = new SNP_VARIANT_INTERPRETAION$();

    private SNP_VARIANT_INTERPRETAION$() {
    }

    @Override
    public PersistConverter converter() {
        return PersistConverter.SNP_VARIANT_INTERPRETATION;
    }

    @Override
    public String toString() {
        return "SNP_VARIANT_INTERPRETAION";
    }
}
