package bd.dnacomputation.score;

import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Tells the automatic classification how events like one of the sample's were classified in
 * other samples (implemented by DefaultOverlappingClassificationProducer over the query client).
 */
public interface OverlappingClassificationProducer {

    /**
     * For the events of other samples (not the sample being classified) with the same event
     * type whose {@link EventSimilarity#regionScore} with the region reaches minimumSimilarity:
     * how many carry each classification, by classification name. Unclassified events are not
     * counted.
     */
    @SuppressWarnings("rawtypes")
    Map<String, Integer> overlappingClassifications(ChromosomeRegion region, String eventType, double minimumSimilarity);
}
