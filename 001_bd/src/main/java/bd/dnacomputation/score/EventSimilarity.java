package bd.dnacomputation.score;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * How alike two genomic events are by position.
 */
public final class EventSimilarity {

    private EventSimilarity() {
    }

    /**
     * Reciprocal overlap of two regions: the length they share divided by the length of the
     * longer one, so 1 for identical regions and 0 for disjoint ones or regions on different
     * chromosomes. Positions are closed (both ends belong to the region). A region of 1-100
     * against 51-150 gives 0.5; 1-100 against 1-400 gives 0.25.
     */
    @SuppressWarnings("rawtypes")
    public static double regionScore(ChromosomeRegion a, ChromosomeRegion b) {
        if (a.chromosome() != b.chromosome()) {
            return 0.0;
        }
        // The +1 is needed because both ends count. For example, 1-100 against 51-150 shares 100 -
        // 51 + 1 = 50 positions.
        double shared = Math.min(a.end(), b.end()) - Math.max(a.start(), b.start()) + 1;
        // Regions that only touch end to end, such as 1-100 and 101-200, give 0.
        if (shared <= 0) {
            return 0.0;
        }
        // The value is a double so that shared / longer is not integer division.
        double longer = Math.max(a.end() - a.start() + 1, b.end() - b.start() + 1);
        return shared / longer;
    }
}
