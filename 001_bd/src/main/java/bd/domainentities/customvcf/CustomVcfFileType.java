package bd.domainentities.customvcf;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A custom VCF data type: which INFO fields of its files are read, under which name, with which
 * type and description, and which are reserved. Stored in the system store at
 * {@code customvcf:<name>} as {"fields": [{"id", "enabled", "name", "type", "desc", "reserved"}]}
 * (see {@link CustomVcfFileTypeStore}).
 */
public class CustomVcfFileType {
    static final Path CUSTOM_VCF = Path.of("customvcf");

    private final DataStore ds;
    private final String name;
    /**
     * Keyed by field id. Insertion order is the order of listFields() and of the stored "fields"
     * array.
     */
    private final LinkedHashMap<String, JsonObject> fields;

    CustomVcfFileType(DataStore ds, String name, LinkedHashMap<String, JsonObject> fields) {
        this.ds = ds;
        this.name = name;
        this.fields = fields;
    }

    /** Builds a custom VCF data type field by field. */
    public static class Builder {
        private final DataStore ds;
        private final String name;
        private final LinkedHashMap<String, JsonObject> fields = new LinkedHashMap<>();

        public Builder(DataStore ds, String name) {
            this.ds = ds;
            this.name = name;
        }

        /** Adds the INFO field id: whether it is used, its display name, type, description, and whether reserved. */
        public Builder addField(String id, boolean enabled, String fieldName, String type, String desc, boolean reserved) {
            JsonObject f = new JsonObject();
            f.addProperty("id", id);
            f.addProperty("enabled", enabled);
            f.addProperty("name", fieldName);
            f.addProperty("type", type);
            f.addProperty("desc", desc);
            f.addProperty("reserved", reserved);
            // Adding an id again replaces that field but keeps its first position.
            fields.put(id, f);
            return this;
        }

        public CustomVcfFileType build() {
            // The builder's map is passed without copying, so a later addField also changes the
            // built type.
            return new CustomVcfFileType(ds, name, fields);
        }
    }

    static CustomVcfFileType fromJson(DataStore ds, String name, String json) {
        LinkedHashMap<String, JsonObject> fields = new LinkedHashMap<>();
        // Every stored field needs an "id"; with duplicate ids the last one wins, at the position
        // of the first.
        for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("fields")) {
            JsonObject f = e.getAsJsonObject();
            // The parsed object is kept whole, so keys beyond the six known ones survive toJson().
            fields.put(f.get("id").getAsString(), f);
        }
        return new CustomVcfFileType(ds, name, fields);
    }

    String toJson() {
        JsonArray a = new JsonArray();
        for (JsonObject f : fields.values()) {
            a.add(f);
        }
        JsonObject o = new JsonObject();
        o.add("fields", a);
        return o.toString();
    }

    void persist() {
        // Replaces the stored document at customvcf/name.
        ds.putDocument(CUSTOM_VCF.child(name), toJson());
    }

    public String name() {
        return name;
    }

    /** The ids of the INFO fields, in order. */
    public Seq<String> listFields() {
        List<String> ids = new ArrayList<>(fields.keySet());
        // Copies the ids, so later changes to the fields do not show in the returned list.
        return JavaConversions.asScalaBuffer(ids).toList();
    }

    private JsonObject field(String id) {
        // An unknown id throws instead of falling back to a default.
        JsonObject f = fields.get(id);
        if (f == null) {
            throw new IllegalArgumentException("No field " + id + " in VCF data type " + name);
        }
        return f;
    }

    public boolean getFieldEnabled(String id) {
        return field(id).get("enabled").getAsBoolean();
    }

    public String getFieldName(String id) {
        return field(id).get("name").getAsString();
    }

    public String getFieldTypeString(String id) {
        return field(id).get("type").getAsString();
    }

    public String getFieldDesc(String id) {
        return field(id).get("desc").getAsString();
    }

    public boolean getFieldReserved(String id) {
        return field(id).get("reserved").getAsBoolean();
    }

}
