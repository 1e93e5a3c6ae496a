package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A copy number reference (built from normal samples) that processing compares samples with.
 * References are kept per kind (entity type) and genome build in the system store at
 * {@code refs:<entity type>:<build>:<name>}: the entry is the reference's header (JSON: "name",
 * "uploader", "uploadDate", "fileFormatVer", "inactive" and the kind's own fields), the
 * reference file itself is at "...:<name>:data".
 */
public abstract class CnRefBase extends BdJsonEntity {
    /**
     * Root of all references. A header sits at refs:<type>:<build>:<name>, and its file sits one
     * level lower at "data".
     */
    static final Path REFS = Path.of("refs");

    protected CnRefBase(DataStore ds, String entityType, String build, String name) {
        // The entity's name is the last path element, so one name can exist once per kind and
        // build.
        super(ds, REFS.child(entityType).child(build).child(name), name);
    }

    /** The builds having references of the kind. */
    public static String[] getAllBuilds(DataStore ds, String entityType) {
        return ds.list(REFS.child(entityType)).toArray(new String[0]);
    }

    /** The names of the references of the kind for the build. */
    public static String[] getRefKeysForBuild(DataStore ds, String entityType, String build) {
        return ds.list(REFS.child(entityType).child(build)).toArray(new String[0]);
    }

    /** Whether the reference is set inactive (not offered for processing). */
    public static boolean isRefInactive(DataStore ds, String entityType, String build, String name) {
        Path p = REFS.child(entityType).child(build).child(name);
        scala.Option<String> header = ds.getDocument(p);
        // A reference without a stored header counts as active.
        if (header.isEmpty()) {
            return false;
        }
        JsonObject h = com.google.gson.JsonParser.parseString(header.get()).getAsJsonObject();
        // An absent "inactive" key means active.
        return h.has("inactive") && h.get("inactive").getAsBoolean();
    }

    /**
     * Stores a new reference: its header and the reference file. Throws PathExistsException if a
     * reference of that name exists for the build.
     */
    public void create(JsonObject header, File data) {
        // Any previously loaded header is cleared first, so only the given fields end up in the
        // new entry.
        doc().entrySet().clear();
        for (java.util.Map.Entry<String, JsonElement> e : header.entrySet()) {
            doc().add(e.getKey(), e.getValue());
        }
        // Set after copying, so a "name" in the given header is always replaced by the entity's
        // name.
        doc().addProperty("name", name());
        // The header is written first with an if-absent put. For an existing name it throws before
        // the file is written, so the stored reference's data is left as it was.
        saveIfAbsent();
        dataStore().putFile(path().child("data"), data);
    }

    public String getName() {
        return name();
    }

    public String getUploader() {
        return getString("uploader", "");
    }

    public String getUploadDate() {
        return getString("uploadDate", "");
    }

    public String getFileFormatVer() {
        return getString("fileFormatVer", "");
    }

    public Boolean getInactive() {
        return getBoolean("inactive", false);
    }

    public void updateInactive(boolean inactive) {
        // Re-reads the stored header so only "inactive" changes. Unsaved in-memory edits are
        // discarded.
        reload();
        setBoolean("inactive", inactive);
        save();
    }

    protected List<String> getList(String key) {
        JsonArray a = doc().getAsJsonArray(key);
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    protected int getInt(String key) {
        // An absent key gives 0, or 0.0 for getDouble.
        return doc().has(key) ? doc().get(key).getAsInt() : 0;
    }

    protected double getDouble(String key) {
        return doc().has(key) ? doc().get(key).getAsDouble() : 0.0;
    }
}
