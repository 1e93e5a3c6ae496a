/*
 * Keeps a named saved sample search as a JSON document under aggregates:<name>, read and written
 * through the inherited BdJsonEntity accessors. The setters only change the entity's document, and
 * persist is what calls save. listStoredSearches turns the names listed under the aggregates path
 * into entities and keeps those that exist. Values cross to callers as Scala collections through
 * JavaConversions. The attribute query is a JSON object of string arrays, and each cancer-type
 * list is optional, so an absent key reads differently from a stored empty list.
 */
package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's saved sample search whose samples form an aggregate profile: the search text, the
 * sample types (with their builds), the attribute query, the cancer types (OncoTree and WHO) and a
 * description. Stored in the user's store at {@code aggregates:<name>}.
 */
public class SampleAggregateQuery extends BdJsonEntity {
    /**
     * The root path of every saved search; each one's path is this root's child named after the
     * search.
     */
    private static final Path AGGREGATES = Path.of("aggregates");

    public SampleAggregateQuery(DataStore ds, String name) {
        super(ds, AGGREGATES.child(name), name);
    }

    /** The user's saved searches. */
    public static Seq<SampleAggregateQuery> listStoredSearches(DataStore ds) {
        List<SampleAggregateQuery> out = new ArrayList<>();
        // The listed names are not all trusted to have a document; the exists check below drops
        // those without one.
        for (String name : ds.list(AGGREGATES)) {
            SampleAggregateQuery q = new SampleAggregateQuery(ds, name);
            if (q.exists()) {
                out.add(q);
            }
        }
        // Builds an immutable Scala List from the collected entities, so callers cannot add to the
        // result.
        return JavaConversions.asScalaBuffer(out).toList();
    }

    public void persist() {
        save();
    }

    public String getQueryString() {
        return getString("queryString", "");
    }

    public void setQueryString(String query) {
        setString("queryString", query);
    }

    public String getDescription() {
        return getString("description", "");
    }

    public void setDescription(String description) {
        setString("description", description);
    }

    /** Sample type to its build. */
    public scala.collection.immutable.Map<String, String> getSampleTypeMap() {
        return toScala(getMap("sampleTypes"));
    }

    public void setSampleTypeMap(scala.collection.Map<String, String> sampleTypes) {
        // Copies into a LinkedHashMap so the stored JSON keeps the iteration order of the Scala
        // map passed in.
        setMap("sampleTypes", new LinkedHashMap<>(JavaConversions.mapAsJavaMap(sampleTypes)));
    }

    /** Attribute to the values searched for. */
    public Map<String, List<String>> getAttributeQuery() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Gson returns null when the key is absent, which yields an empty map; every value present
        // must be a JSON array, or getAsJsonArray throws.
        JsonObject o = doc().getAsJsonObject("attributeQuery");
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Wrapped in a new ArrayList because Arrays.asList is fixed-size, so callers get
                // lists they can add to.
                out.put(e.getKey(), new ArrayList<>(Arrays.asList(toStrings(e.getValue().getAsJsonArray()))));
            }
        }
        return out;
    }

    public void setAttributeQuery(Map<String, List<String>> query) {
        // Builds a fresh object, so the whole stored query is replaced and attributes missing from
        // the argument disappear; for example {"gene": ["TP53", "KRAS"]} becomes exactly that JSON
        // object.
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            o.add(e.getKey(), fromStrings(e.getValue().toArray(new String[0])));
        }
        doc().add("attributeQuery", o);
    }

    private Option<String[]> optionalStrings(String key) {
        // An absent key gives None, while a stored array, even an empty one, gives Some; this lets
        // callers tell "not restricted" from "restricted to nothing".
        return doc().has(key) ? Option.apply(getStrings(key)) : Option.empty();
    }

    public Option<String[]> getOncoTreeCancerTypes() {
        return optionalStrings("oncoTreeCancerTypes");
    }

    public void setOncoTreeCancerTypes(Seq<String> types) {
        // Always writes the key, so after this call getOncoTreeCancerTypes returns Some even for
        // an empty sequence.
        setStrings("oncoTreeCancerTypes", JavaConversions.seqAsJavaList(types).toArray(new String[0]));
    }

    public Option<String[]> getWhoCancerTypes() {
        return optionalStrings("whoCancerTypes");
    }

    public void setWhoCancerTypes(Seq<String> types) {
        setStrings("whoCancerTypes", JavaConversions.seqAsJavaList(types).toArray(new String[0]));
    }
}
