package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A user's saved aggregate profile view layout for a scope (a sample, a sample type, or a named
 * custom layout): the tracks shown, whether the y axis scales itself, and the profiles selected for
 * global similarity. Stored in the user's store at {@code profiletracks:<scope>:<name>}.
 */
public class SampleAggregateProfileTracksSetting extends BdJsonEntity {

    public SampleAggregateProfileTracksSetting(DataStore ds, String scopeKey, String name) {
        // Any scopeKey is accepted; SAMPLE(), SAMPLE_TYPE() and CUSTOM() are the scopes named
        // here.
        super(ds, Path.of("profiletracks", scopeKey, name), name);
    }

    /** Scope of the layouts saved for a sample. */
    public static String SAMPLE() {
        // These strings are parts of stored paths; changing one hides the layouts already saved
        // under it.
        return "sample";
    }

    /** Scope of the layouts saved for a sample type. */
    public static String SAMPLE_TYPE() {
        return "sampletype";
    }

    /** Scope of the user's named layouts. */
    public static String CUSTOM() {
        return "custom";
    }

    public static boolean ENABLE_AUTO_SCALE_DEFAULT() {
        // Used when the layout has no stored enableAutoScale value.
        return true;
    }

    public Seq<SampleAggregateProfileTrack> getAllTracks() {
        List<SampleAggregateProfileTrack> tracks = new ArrayList<>();
        JsonArray a = doc().getAsJsonArray("tracks");
        // A layout with no stored tracks gives an empty list.
        if (a != null) {
            for (JsonElement e : a) {
                JsonObject t = e.getAsJsonObject();
                // id and eventType must be present, or getAsString fails on the missing field.
                // trackType and kbApproval fall back to "" for tracks stored without them.
                tracks.add(new SampleAggregateProfileTrack(t.get("id").getAsString(), t.get("eventType").getAsString(),
                        t.has("trackType") ? t.get("trackType").getAsString() : "",
                        t.has("kbApproval") ? t.get("kbApproval").getAsString() : ""));
            }
        }
        return JavaConversions.asScalaBuffer(tracks).toList();
    }

    public void storeTracks(Seq<SampleAggregateProfileTrack> tracks) {
        JsonArray a = new JsonArray();
        for (SampleAggregateProfileTrack t : JavaConversions.seqAsJavaList(tracks)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id());
            o.addProperty("eventType", t.eventType());
            // Both are always written, so a track read back compares equal field for field,
            // including "".
            o.addProperty("trackType", t.trackType());
            o.addProperty("kbApproval", t.kbApproval());
            a.add(o);
        }
        // Replaces the whole list; tracks not passed in are dropped.
        doc().add("tracks", a);
        save();
    }

    public boolean getEnableAutoScale() {
        return getBoolean("enableAutoScale", ENABLE_AUTO_SCALE_DEFAULT());
    }

    public void storeEnableAutoScale(boolean enable) {
        setBoolean("enableAutoScale", enable);
        save();
    }

    public Seq<String> getGlobalSimilaritySelections() {
        return JavaConversions.asScalaBuffer(new ArrayList<>(Arrays.asList(getStrings("globalSimilarity")))).toList();
    }

    public void storeGlobalSimilaritySelections(Seq<String> profiles) {
        // Replaces the stored selection as a whole.
        setStrings("globalSimilarity", JavaConversions.seqAsJavaList(profiles).toArray(new String[0]));
        save();
    }
}
