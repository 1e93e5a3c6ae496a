/*
 * Keeps the ordered names of shown tracks, starting as all of ALL_TRACKS; the getter, setter and
 * clone each copy the list, so callers never share the stored one.
 */
package legacy.bd.nexus.options;

import java.util.ArrayList;
import java.util.List;

/** Which annotation tracks the results view shows, in order. */
public class ResultsViewOptionData implements Cloneable {

    /** Every track the results view can show. */
    public static final String[] ALL_TRACKS = {"Genes", "CNVs", "Zygosity"};

    private List<String> shownTracks = new ArrayList<>(List.of(ALL_TRACKS));

    public List<String> getShownTracks() {
        return new ArrayList<>(shownTracks);
    }

    public void setShownTracks(List<String> tracks) {
        shownTracks = new ArrayList<>(tracks);
    }

    @Override
    public ResultsViewOptionData clone() {
        try {
            ResultsViewOptionData c = (ResultsViewOptionData) super.clone();
            // super.clone copies only the field reference, so without a new list the clone and the
            // original would share one list.
            c.shownTracks = new ArrayList<>(shownTracks);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
