package bd.dnacomputation.score;

/**
 * The DGV variant most similar to an event and how similar it is (see {@link DGVSimilarity}).
 */
public class DGVSimilarityResult {

    /**
     * All fields are final, so a result never changes after it is built.
     */
    private final double maxAdjustedOverlap;
    private final double reciprocalOverlap;
    private final String variationId;
    private final int gains;
    private final int losses;
    private final String ref;
    private final String pubmedId;

    public DGVSimilarityResult(double maxAdjustedOverlap, double reciprocalOverlap, String variationId,
                               int gains, int losses, String ref, String pubmedId) {
        this.maxAdjustedOverlap = maxAdjustedOverlap;
        this.reciprocalOverlap = reciprocalOverlap;
        this.variationId = variationId;
        this.gains = gains;
        this.losses = losses;
        this.ref = ref;
        this.pubmedId = pubmedId;
    }

    /** The score, between 0 (nothing similar) and 1. */
    public double maxAdjustedOverlap() {
        // This is at most 1, because the overlap is at most 1 and matching never exceeds observed.
        return maxAdjustedOverlap;
    }

    /** Reciprocal overlap of the event and the best variant, before adjustment. */
    public double reciprocalOverlap() {
        return reciprocalOverlap;
    }

    public String variationId() {
        return variationId;
    }

    /** Number of gains DGV reports for the variant. */
    public int gains() {
        return gains;
    }

    /** Number of losses DGV reports for the variant. */
    public int losses() {
        return losses;
    }

    /** The publication reporting the variant ("" when DGV names none). */
    public String ref() {
        return ref;
    }

    /** PubMed id of that publication ("" when DGV names none). */
    public String pubmedId() {
        return pubmedId;
    }

    @Override
    public String toString() {
        // The counts, the overlap and the PubMed id are left out.
        return "DGVSimilarityResult(" + maxAdjustedOverlap + ", " + variationId + ", " + ref + ")";
    }
}
