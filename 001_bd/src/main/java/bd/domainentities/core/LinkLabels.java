package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import scala.collection.JavaConversions;

import java.util.LinkedHashMap;

/**
 * The labels linked samples can carry for their relationship, each with the relationship it means
 * (in its serialized form). Stored in the system store at {@code linklabels} as a JSON object
 * label to meaning.
 */
public class LinkLabels extends BdJsonEntity {
    private static final String MEANINGS = "meanings";

    public LinkLabels(DataStore ds) {
        // A fixed path, so every LinkLabels on the same store reads and writes the same labels.
        super(ds, Path.of("linklabels"), "linklabels");
    }

    /** Reads the labels again. */
    public void refresh() {
        reload();
    }

    /** Label to meaning, as last read or set. */
    public scala.collection.immutable.Map<String, String> getLabelMeanings() {
        return toScala(getMap(MEANINGS));
    }

    public void setLabelMeanings(scala.collection.Map<String, String> meanings) {
        // Copied into an insertion-ordered map, which keeps the given map's iteration order.
        setMap(MEANINGS, new LinkedHashMap<>(JavaConversions.mapAsJavaMap(meanings)));
    }

    public void persist() {
        save();
    }
}
