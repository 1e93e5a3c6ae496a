package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named entity stored as one JSON document at a path of a {@link DataStore}; larger parts of
 * it are stored as further entries below that path. The document is read on first use and kept
 * until {@link #reload()}.
 */
public abstract class BdJsonEntity {
    private final DataStore ds;
    private final Path path;
    private final String name;
    /**
     * Null until the first doc() or reload(), and read and written only while holding this
     * object's lock.
     */
    private JsonObject doc;

    protected BdJsonEntity(DataStore ds, Path path, String name) {
        this.ds = ds;
        this.path = path;
        this.name = name;
    }

    public String name() {
        return name;
    }

    /** The store the entity lives in. */
    public DataStore dataStore() {
        return ds;
    }

    /** The path of the entity's document in {@link #dataStore()}. */
    public Path path() {
        return path;
    }

    /** Whether the entity's document is stored. */
    public boolean exists() {
        return ds.stat(path).isDefined();
    }

    /** The document as last read or written (empty for an entity not stored yet). */
    protected synchronized JsonObject doc() {
        // The document is read lazily on first use. Later calls return the in-memory copy, even if
        // the store has changed since.
        if (doc == null) {
            reload();
        }
        return doc;
    }

    /** Reads the document again from the store. */
    protected synchronized void reload() {
        Option<String> text = ds.getDocument(path);
        // A missing document reads as an empty object, so setters on a new entity build it up in
        // memory until save(). A stored value that is not a JSON object makes getAsJsonObject
        // throw.
        doc = text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
    }

    /** Writes the document. */
    protected synchronized void save() {
        // Writes the whole in-memory document, replacing the stored one. Changes stored by others
        // since the last read are overwritten.
        ds.putDocument(path, doc().toString());
    }

    /** Writes the document only if none is stored yet; throws PathExistsException otherwise. */
    protected synchronized void saveIfAbsent() {
        ds.putDocumentIfAbsent(path, doc().toString());
    }

    /** Removes the document and everything stored below it. */
    public void delete() {
        // The store is cleared before the lock is taken. The cache is then set to an empty object
        // rather than null, so doc() does not read the store again after a delete.
        ds.delete(path);
        synchronized (this) {
            doc = new JsonObject();
        }
    }

    // ------------------------------------------------------------------ document fields

    protected String getString(String key, String dflt) {
        JsonElement e = doc().get(key);
        // Both an absent key and a JSON null give dflt. A non-primitive value makes getAsString
        // throw.
        return e == null || e.isJsonNull() ? dflt : e.getAsString();
    }

    protected void setString(String key, String value) {
        // Null removes the key instead of storing a JSON null, so getString then returns its
        // default.
        if (value == null) {
            doc().remove(key);
        } else {
            doc().addProperty(key, value);
        }
    }

    protected boolean getBoolean(String key, boolean dflt) {
        JsonElement e = doc().get(key);
        return e == null || e.isJsonNull() ? dflt : e.getAsBoolean();
    }

    protected void setBoolean(String key, boolean value) {
        doc().addProperty(key, value);
    }

    /** A string-to-string map field, in stored order; empty if absent. */
    protected Map<String, String> getMap(String key) {
        // An absent key yields null here, which toStringMap turns into an empty map. A non-object
        // value makes getAsJsonObject throw.
        return toStringMap(doc().getAsJsonObject(key));
    }

    protected void setMap(String key, Map<String, String> map) {
        doc().add(key, fromStringMap(map));
    }

    protected String[] getStrings(String key) {
        JsonElement e = doc().get(key);
        // Absent or null gives an empty array. Any other non-array value makes getAsJsonArray
        // throw.
        return e == null || e.isJsonNull() ? new String[0] : toStrings(e.getAsJsonArray());
    }

    protected void setStrings(String key, String[] values) {
        doc().add(key, fromStrings(values));
    }

    // ------------------------------------------------------------------ JSON helpers

    static Map<String, String> toStringMap(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<>();
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // A JSON null value keeps its key and maps to a Java null entry. LinkedHashMap
                // keeps the stored key order.
                m.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            }
        }
        return m;
    }

    static JsonObject fromStringMap(Map<String, String> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Gson stores a null value as a JSON null, so null entries survive a
            // toStringMap/fromStringMap round trip.
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    static String[] toStrings(JsonArray a) {
        List<String> l = new ArrayList<>(a.size());
        for (JsonElement e : a) {
            // A JSON null element makes getAsString throw.
            l.add(e.getAsString());
        }
        return l.toArray(new String[0]);
    }

    static JsonArray fromStrings(String[] values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    static scala.collection.immutable.Map<String, String> toScala(Map<String, String> map) {
        // ListMap is used so the Scala map keeps the key order of the given Java map.
        scala.collection.immutable.Map<String, String> result = scala.collection.immutable.ListMap$.MODULE$.empty();
        for (Map.Entry<String, String> e : map.entrySet()) {
            result = result.updated(e.getKey(), e.getValue());
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
