/*
 * Turns Java and Scala values into a Gson JSON tree and reads that tree back as lists, maps and
 * strings. toJson walks maps, iterables, arrays, numbers, booleans and Options recursively, and
 * any other object becomes its toString text. The readers wrap each child element in a new IData,
 * and equals and hashCode compare the JSON trees. The constructor is package-private, so callers
 * get instances from the IData$ apply and parse methods.
 */
package bd.dbentities.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import scala.collection.JavaConversions;

/**
 * A structured value as stored in text fields of the store (notes, audit logs, interpretations):
 * strings, numbers, booleans, sequences and string-keyed maps, written as JSON by
 * {@link #toString()} and read back by {@link IData$#parse(String)}.
 */
public final class IData {
    private final JsonElement value;

    IData(JsonElement value) {
        this.value = value;
    }

    /** The elements of a sequence value. */
    public List<IData> asList() {
        List<IData> out = new ArrayList<>();
        // Gson throws when the value is not a JSON array, so call this only on sequence values.
        for (JsonElement e : value.getAsJsonArray()) {
            out.add(new IData(e));
        }
        return out;
    }

    /** The entries of a map value, in stored order. */
    public Map<String, IData> asMap() {
        Map<String, IData> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            out.put(e.getKey(), new IData(e.getValue()));
        }
        return out;
    }

    public String asString() {
        // A JSON null gives Java null, and a number gives its text, so 3 reads back as "3".
        return value.isJsonNull() ? null : value.getAsString();
    }

    static JsonElement toJson(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof IData) {
            // This returns the wrapped element itself, so the new IData shares the tree with its
            // argument rather than copying it.
            return ((IData) v).value;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        // Scala collections become Java views so that the Map and Iterable branches below handle
        // them. Map is tested first because a Scala map is also Iterable and would otherwise
        // become an array of key-value pairs.
        if (v instanceof scala.collection.Map) {
            v = JavaConversions.mapAsJavaMap((scala.collection.Map<?, ?>) v);
        } else if (v instanceof scala.collection.Iterable) {
            v = JavaConversions.asJavaIterable((scala.collection.Iterable<?>) v);
        } else if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> x : ((Map<?, ?>) v).entrySet()) {
                // Keys go through String.valueOf, so 1 and "1" both become "1"; the later entry
                // replaces the earlier one, and {1->"a", "1"->"b"} is written as {"1":"b"}.
                o.add(String.valueOf(x.getKey()), toJson(x.getValue()));
            }
            return o;
        }
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) {
                a.add(toJson(x));
            }
            return a;
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof scala.Option) {
            scala.Option<?> o = (scala.Option<?>) v;
            return o.isDefined() ? toJson(o.get()) : JsonNull.INSTANCE;
        }
        // Strings and every unmatched type end here as their toString text, so the Character 'x'
        // becomes "x".
        return new JsonPrimitive(v.toString());
    }

    static JsonElement parseJson(String text) {
        return JsonParser.parseString(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IData && ((IData) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    /** The JSON text of the value. */
    @Override
    public String toString() {
        return value.toString();
    }
}
