package bd.kb.dto;

import bd.kb.domain.CancerTypeSource;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An oncology profile: an aggregate of samples' events, per event kind the number of samples it
 * was made from, the cancer types it applies to and its classification data (the label is the
 * profile's name). Its genome data is stored apart, keyed by the entry's KbId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OncologyProfile {
    private String build;
    /**
     * Kinds without data may be missing, and the map itself may be null. Read counts through
     * getSampleCount.
     */
    private Map<EventKind, Integer> kindSampleCounts;
    private Map<CancerTypeSource, List<String>> cancerTypes;
    private OncologyData data;

    /** The number of samples the profile has for the kind, 0 when it has no data of that kind. */
    public int getSampleCount(EventKind kind) {
        // A null map, a missing kind and a null count all read as 0 samples.
        Integer count = kindSampleCounts == null ? null : kindSampleCounts.get(kind);
        return count == null ? 0 : count;
    }
}
