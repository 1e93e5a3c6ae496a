package bd.domainentities.core;

import scala.collection.Seq;

import java.util.UUID;

/**
 * A stored Word report template as a sample type lists it: id, name and tags, and the sample type
 * whose store holds the template file.
 */
public class ReportTemplateFromDB {
    private final UUID id;
    private final String displayName;
    private final Seq<String> tags;
    /**
     * Needed to reach the file: the template is read from this sample type's store, not from the
     * listing that returned it.
     */
    private final String sampleType;

    /**
     * Values are stored as given; nothing is checked for null.
     */
    public ReportTemplateFromDB(UUID id, String displayName, Seq<String> tags, String sampleType) {
        this.id = id;
        this.displayName = displayName;
        this.tags = tags;
        this.sampleType = sampleType;
    }

    public UUID id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Seq<String> tags() {
        return tags;
    }

    /** The sample type the template file is stored with. */
    public String sampleType() {
        return sampleType;
    }
}
