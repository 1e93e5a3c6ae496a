package bd.domainentities.core;

import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.core.ResourceStore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Which region lists the variant details of a build show as pathogenic, benign or neither. The
 * administrator's choice is stored in the system store at {@code vardetail:<organism>:<build>};
 * the defaults come with the resources as {@code VariantDetails/<build>/default_selections.json}.
 * Both are JSON objects of string to list of strings.
 */
public class VariantDetailRegionSelectionConfig extends BdJsonEntity {

    public VariantDetailRegionSelectionConfig(DataStore ds, String organism, String build) {
        // The path is vardetail/organism/build, and the entity's name is the build.
        super(ds, Path.of("vardetail", organism, build), build);
    }

    public static String PATHOGENIC() {
        return "pathogenic";
    }

    public static String BENIGN() {
        return "benign";
    }

    public static String NONE() {
        return "none";
    }

    /** The stored selection; empty if the administrator made none. */
    public scala.collection.Map<String, Seq<String>> retrieveRegionSelection() {
        // Re-reads the store, so a selection changed elsewhere is returned.
        reload();
        return fromJson(doc());
    }

    public void storeRegionSelection(scala.collection.Map<String, Seq<String>> selection) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Seq<String>> e : JavaConversions.mapAsJavaMap(selection).entrySet()) {
            o.add(e.getKey(), fromStrings(JavaConversions.seqAsJavaList(e.getValue()).toArray(new String[0])));
        }
        // The whole document is replaced, so keys missing from selection are dropped; the reload
        // makes doc() match what was stored.
        dataStore().putDocument(path(), o.toString());
        reload();
    }

    /** The default selection of the build from the resources; empty if there is none. */
    public static scala.collection.Map<String, Seq<String>> streamDefaultSelections(String build, ResourceStore rs) {
        Option<Outputable> out = rs.stream("VariantDetails/" + build + "/default_selections.json");
        if (out.isEmpty()) {
            // A build without a defaults resource gets an empty map, not an error.
            return fromJson(new JsonObject());
        }
        try (Reader r = out.get().toStreamable().reader()) {
            return fromJson(JsonParser.parseReader(r).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static scala.collection.Map<String, Seq<String>> fromJson(JsonObject o) {
        // Keeps the key order of the JSON.
        Map<String, Seq<String>> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            List<String> values = new ArrayList<>();
            // Every value must be an array of strings; any other shape throws.
            for (JsonElement v : e.getValue().getAsJsonArray()) {
                values.add(v.getAsString());
            }
            m.put(e.getKey(), JavaConversions.asScalaBuffer(values).toList());
        }
        return JavaConversions.mapAsScalaMap(m);
    }
}
