/*
 * Holds aggregated profile data keyed by event type, the names of the aggregated samples, and a
 * similarity score. The constructors can store only CNV and AOH aggregates. The similarity stays
 * NaN, and so reads as invalid, until updateSimilarity is called.
 */
package bd.nexus.view.profileview;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import legacy.bd.nexus.model.ProfileAggregate;

/**
 * Aggregated profile data by event type, with the names of the aggregated samples.
 */
public class AggregateProfileEntry {
    private final EnumMap<ProfileEventType, ProfileAggregate> dataByType;
    private final List<String> sampleNames;
    /**
     * NaN means "not computed"; isSimilarityValid tests for it.
     */
    private double similarity = Double.NaN;
    
    public AggregateProfileEntry(ProfileAggregate cnData, ProfileAggregate aohData) {
        this(cnData, aohData, Collections.emptyList());
    }
    
    public AggregateProfileEntry(ProfileAggregate cnData, ProfileAggregate aohData, List<String> sampleNames) {
        // Null aggregates are not stored, so hasData and the has*Data methods return false for
        // that type.
        dataByType = new EnumMap<>(ProfileEventType.class);
        if (cnData != null) {
            dataByType.put(ProfileEventType.CNV, cnData);
        }
        if (aohData != null) {
            dataByType.put(ProfileEventType.AOH, aohData);
        }
        this.sampleNames = sampleNames;
    }

    public ProfileAggregate getAggData(ProfileEventType type) {
        return dataByType.get(type);
    }
    
    ProfileAggregate getCnData() {
        return dataByType.get(ProfileEventType.CNV);
    }
    
    ProfileAggregate getSnpData() {
        return dataByType.get(ProfileEventType.AOH);
    }
    
    public boolean hasCnData() {
        return dataByType.containsKey(ProfileEventType.CNV);
    }
    
    public boolean hasSnpData() {
        return dataByType.containsKey(ProfileEventType.AOH);
    }
    
    public boolean hasData(ProfileEventType type) {
        return dataByType.containsKey(type);
    }

    /**
     * Requires hasData(type): getAggData returns null for a type that has no aggregate.
     */
    public int getSampleCount(ProfileEventType type) {
        return getAggData(type).count;
    }
    
    public List<String> getSampleNames() {
        return sampleNames;
    }
    
    void updateSimilarity(double similarity) {
        this.similarity = similarity;
    }
    
    public double getSimilarity() {
        return similarity;
    }
    
    public boolean isSimilarityValid() {
        return !Double.isNaN(similarity);
    }
}
