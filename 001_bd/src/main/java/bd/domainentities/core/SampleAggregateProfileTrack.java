package bd.domainentities.core;

/**
 * One stored track of an aggregate profile view: what it shows (a saved search by name, or a
 * knowledge-base profile by UUID), which event type, the kind of track and, for profiles, the
 * approval status it was taken at ("" when not applicable; a track type "" marks tracks stored
 * before track types were recorded).
 */
public class SampleAggregateProfileTrack {
    private final String id;
    private final String eventType;
    private final String trackType;
    private final String kbApproval;

    /**
     * Values are stored as given; kbApproval "" means no approval status applies.
     */
    public SampleAggregateProfileTrack(String id, String eventType, String trackType, String kbApproval) {
        this.id = id;
        this.eventType = eventType;
        this.trackType = trackType;
        this.kbApproval = kbApproval;
    }

    public SampleAggregateProfileTrack(String id, String eventType, String trackType) {
        // For tracks that carry no approval status, such as saved searches.
        this(id, eventType, trackType, "");
    }

    public String id() {
        return id;
    }

    public String eventType() {
        return eventType;
    }

    public String trackType() {
        return trackType;
    }

    public String kbApproval() {
        return kbApproval;
    }
}
