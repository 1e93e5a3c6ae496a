package bd.nexus.view.cn.drilldown;

/**
 * The zygosity event notes, saved as one field of the sample review.
 */
public final class SNP_NOTES$ implements SampleReviewFieldUpdate {
    /**
     * The only instance, since the constructor is private. Callers refer to MODULE$.
     */
    public static final SNP_NOTES$ MODULE$ = new SNP_NOTES$();

    private SNP_NOTES$() {
    }

    @Override
    public PersistConverter converter() {
        return PersistConverter.SNP_NOTES;
    }

    @Override
    public String toString() {
        return "SNP_NOTES";
    }
}
