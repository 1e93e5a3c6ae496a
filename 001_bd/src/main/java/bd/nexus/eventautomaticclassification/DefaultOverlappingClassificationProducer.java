package bd.nexus.eventautomaticclassification;

import bd.dbentities.query.QueryClient;
import bd.dnacomputation.score.OverlappingClassificationProducer;
import bd.domainentities.core.NexusUser;
import bd.domainentities.query.SamplesWithSimilarCaseData;

import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * Counts how other processed samples classified events similar to one of the sample's, with the
 * logged-in user's sample queries.
 */
public class DefaultOverlappingClassificationProducer implements OverlappingClassificationProducer {
    private final String sampleName;

    /**
     * The similar-case search runs on the server's sample data through the user's domain query
     * client, which the query client's session serves.
     */
    public DefaultOverlappingClassificationProducer(String sampleName, QueryClient queryClient) {
        this.sampleName = sampleName;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Integer> overlappingClassifications(ChromosomeRegion region, String eventType, double minimumSimilarity) {
        // Start and end are cut to whole positions, e.g. 1000.7 becomes 1000. No classification
        // filter is given, and results come sorted by similarity.
        SamplesWithSimilarCaseData similar = NexusUser.user().domainQueryClient().retrieveSamplesWithSimilarCaseData(
                eventType, region.chromName(), (int) region.start(), (int) region.end(), new String[0],
                minimumSimilarity, null, QueryClient.SortKey$.MODULE$.SIMILARITY());
        // Keys keep the order in which they are first met, which follows the similarity sort.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String sample : JavaConverters.seqAsJavaListConverter(similar.getSamples()).asJava()) {
            // The sample itself is skipped so its own calls do not count toward the totals.
            if (sample.equals(sampleName)) {
                continue;
            }
            Option<SamplesWithSimilarCaseData.DataIterator> events = similar.getDataIterator(sample);
            if (events.isDefined()) {
                while (events.get().hasNext()) {
                    String cls = events.get().next().classification();
                    if (cls != null && !cls.isEmpty()) {
                        // Counts are per event, not per sample: one sample with three matching
                        // events of a class adds 3.
                        counts.merge(cls, 1, Integer::sum);
                    }
                }
            }
        }
        return counts;
    }
}
