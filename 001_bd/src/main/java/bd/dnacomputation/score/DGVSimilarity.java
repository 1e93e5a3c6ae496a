package bd.dnacomputation.score;

import bd.collections.regions.CNVsDecoder;

import java.util.Locale;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.AnnotatedRegions.RegionData;

/**
 * Scores how well a copy-number event is explained by a known benign variant of the Database of
 * Genomic Variants (DGV).
 * <p>
 * Each DGV variant on the event's chromosome that overlaps the event is scored by its
 * reciprocal overlap with the event (shared length over the longer length), adjusted by the
 * share of DGV's observations of that variant that go in the event's direction: gains for a
 * gain (call value above 0), losses for a loss (below 0); for a call value of 0 both count.
 * The best adjusted overlap is the event's score.
 */
public class DGVSimilarity {

    /**
     * This one shared instance is the "nothing similar" result. similarityExplanation tests for it
     * by identity, so a result built elsewhere with a score of 0 is not taken as empty.
     */
    private static final DGVSimilarityResult EMPTY = new DGVSimilarityResult(0.0, 0.0, "", 0, 0, "", "");

    /** The result of an event that no DGV variant resembles. Compare by identity. */
    public static DGVSimilarityResult EMPTY_RESULT() {
        return EMPTY;
    }

    /** The PubMed page of the publication. */
    public static String hyperlink(String pubmedId) {
        // A null id counts as empty, and whitespace around the id is trimmed.
        return "https://pubmed.ncbi.nlm.nih.gov/" + (pubmedId == null ? "" : pubmedId.trim()) + "/";
    }

    /**
     * A sentence for the user saying which variant the score comes from; the result's reference
     * text ends it, so a view can show that part as a link to {@link #hyperlink}.
     */
    public static String similarityExplanation(DGVSimilarityResult result) {
        if (result == EMPTY) {
            return "No DGV variant of the same type overlaps this event.";
        }
        int total = result.gains() + result.losses();
        // Locale.ROOT keeps "." as the decimal mark whatever the default locale is. Example: 3
        // gains, 1 loss, overlap 0.8 and score 0.6 give "(3 gains, 1 loss of 4 observations), 80%
        // reciprocal overlap, adjusted score 0.60".
        return String.format(Locale.ROOT,
                "Most similar DGV variant: %s (%d gain%s, %d loss%s of %d observations), "
                        + "%.0f%% reciprocal overlap, adjusted score %.2f. Reported by %s",
                result.variationId(), result.gains(), result.gains() == 1 ? "" : "s",
                result.losses(), result.losses() == 1 ? "" : "es", total,
                100.0 * result.reciprocalOverlap(), result.maxAdjustedOverlap(), result.ref());
    }

    /**
     * Scores the event against the DGV variants; {@link #EMPTY_RESULT()} when none on its
     * chromosome overlaps it and goes its way.
     */
    @SuppressWarnings("rawtypes")
    public DGVSimilarityResult score(ValuedGenome<RegionData> cnvs, ChromosomeRegion event, double callValue) {
        ValuedRegionList<RegionData> variants = cnvs.get(event.chromosome());
        if (variants == null || variants.size() == 0) {
            return EMPTY;
        }
        // Decoder lookups take the same index i as the variant list.
        CNVsDecoder decoder = new CNVsDecoder(variants);
        DGVSimilarityResult best = EMPTY;
        for (int i = 0; i < variants.size(); i++) {
            ChromosomeRegion variant = variants.get(i).getRegion();
            double overlap = EventSimilarity.regionScore(event, variant);
            if (overlap <= 0) {
                continue;
            }
            int gains = decoder.getGain(i);
            int losses = decoder.getLoss(i);
            int observed = gains + losses;
            // A variant with no observations has no direction to compare, and skipping it avoids
            // dividing by zero.
            if (observed <= 0) {
                continue;
            }
            // Example: overlap 0.8 with 3 gains and 1 loss scores 0.8 × 3/4 = 0.6 for a gain and
            // 0.8 × 1/4 = 0.2 for a loss. A call value of 0 keeps the full 0.8.
            int matching = callValue > 0 ? gains : callValue < 0 ? losses : observed;
            double adjusted = overlap * matching / observed;
            // best starts at a score of 0 and must be strictly beaten. So a variant with no
            // observation in the event's direction never becomes best, and on a tie the earlier
            // variant in the list is kept.
            if (adjusted > best.maxAdjustedOverlap()) {
                best = new DGVSimilarityResult(adjusted, overlap, decoder.getVariationId(i), gains, losses,
                        nullAsEmpty(decoder.getReference(i)), nullAsEmpty(decoder.getPumbedId(i)));
            }
        }
        return best;
    }

    private static String nullAsEmpty(String s) {
        return s == null ? "" : s;
    }
}
