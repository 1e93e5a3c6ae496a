package bd.domainentities.core;

import bd.collections.tbl.ArrayTuple;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;
import scala.collection.AbstractIterator;
import scala.collection.Iterator;

import java.io.InputStream;
import java.util.Map;

/**
 * The structural variants of a sample: the events file (as the structural variant decoder reads
 * it), the name and data type of the file they came from, and what review added to each event
 * (notes, audit log, classification, ...: an {@link SvTuple} per event, keyed by the event's
 * UUID). Stored below the DNA data at "sv"; the entry holds {"fileName", "dataType"}.
 */
public class SvData {
    private static final String SV = "sv";
    private static final String EVENTS = "events";
    private static final String EXTENSION = "extension";
    private static final String SUMMARY = "classification-summary";

    private final DNASampleData dna;

    SvData(DNASampleData dna) {
        this.dna = dna;
    }

    /** Column of an {@link SvTuple} holding the event's UUID. */
    public static int UUID_IND() {
        // Matches uuid(), which reads s(0), and element 0 of each stored row.
        return 0;
    }

    /**
     * What review added to one structural variant event: UUID, notes, audit log, classification,
     * pre-classification note, whether it is marked, and the variant interpretation. Notes, audit
     * log and interpretation are stored note texts (see {@link Note#parseNotes(String)}).
     */
    public static class SvTuple extends ArrayTuple {
        /**
         * The argument order is the storage order: rows are written and read back by position, so
         * reordering breaks rows that are already stored.
         */
        public SvTuple(String uuid, String notes, String audits, String classification,
                       String preClassificationNote, boolean mark, String variantInterpretation) {
            super(uuid, notes, audits, classification, preClassificationNote, mark, variantInterpretation);
        }

        public String uuid() { return s(0); }
        public String notes() { return s(1); }
        public String audits() { return s(2); }
        public String classification() { return s(3); }
        public String preClassificationNote() { return s(4); }
        public boolean mark() { return b(5); }
        public String variantInterpretation() { return s(6); }
    }

    /** The stored {@link SvTuple}s, one after the other. */
    public static class SvTupleIterator extends AbstractIterator<SvTuple> {
        private final java.util.Iterator<JsonElement> rows;

        SvTupleIterator(JsonArray rows) {
            this.rows = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public SvTuple next() {
            // Each row is a seven-element array in SvTuple order, and element 5 is a boolean.
            JsonArray r = rows.next().getAsJsonArray();
            return new SvTuple(str(r.get(0)), str(r.get(1)), str(r.get(2)),
                    str(r.get(3)), str(r.get(4)), r.get(5).getAsBoolean(), str(r.get(6)));
        }

        private static String str(JsonElement e) {
            // Gson stores a null string as JSON null, so nulls come back as null rather than as
            // "null".
            return e.isJsonNull() ? null : e.getAsString();
        }
    }

    private Path path() {
        return dna.child(SV);
    }

    private JsonObject doc() {
        Option<String> text = dna.dataStore().getDocument(path());
        // A missing entry reads as an empty object, so fileName() and dataType() return "".
        return text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
    }

    /** Whether the sample has structural variant data. */
    public boolean exists() {
        return dna.dataStore().stat(path()).isDefined();
    }

    /** Starts the structural variant data of the sample: the file it comes from and its data type. */
    public void create(String fileName, String dataType) {
        JsonObject o = new JsonObject();
        o.addProperty("fileName", fileName);
        o.addProperty("dataType", dataType);
        // Replaces the whole entry; any earlier fileName and dataType are overwritten.
        dna.dataStore().putDocument(path(), o.toString());
    }

    public String fileName() {
        JsonObject o = doc();
        return o.has("fileName") ? o.get("fileName").getAsString() : "";
    }

    public String dataType() {
        JsonObject o = doc();
        return o.has("dataType") ? o.get("dataType").getAsString() : "";
    }

    /** Whether the events are stored (the data was processed). */
    public boolean isSvProcessed() {
        return dna.dataStore().stat(path().child(EVENTS)).isDefined();
    }

    /** The stored events file; the caller closes the stream. */
    public InputStream eventsStream() {
        Option<InputStream> in = dna.dataStore().openStream(path().child(EVENTS));
        if (in.isEmpty()) {
            throw new legacy.bd.util.CompletionException("No structural variant events stored for " + dna.sample().name());
        }
        return in.get();
    }

    /** Stores what review added to the events, and counts the events by classification. */
    public void storeSvExtension(Iterator<SvTuple> extensions) {
        JsonArray rows = new JsonArray();
        JsonObject counts = new JsonObject();
        while (extensions.hasNext()) {
            SvTuple t = extensions.next();
            JsonArray r = new JsonArray();
            r.add(t.uuid());
            r.add(t.notes());
            r.add(t.audits());
            r.add(t.classification());
            r.add(t.preClassificationNote());
            r.add(t.mark());
            r.add(t.variantInterpretation());
            rows.add(r);
            // Events with no classification are counted as unclassified. Example: "A", null, "A"
            // gives {"A": 2, unclassified: 1}.
            String c = t.classification() == null ? EventClassificationSummary$.MODULE$.UNCLASSIFIED() : t.classification();
            counts.addProperty(c, (counts.has(c) ? counts.get(c).getAsInt() : 0) + 1);
        }
        // Both documents are written whole, replacing earlier ones. extensions is consumed, so it
        // cannot be reused afterwards.
        dna.dataStore().putDocument(path().child(EXTENSION), rows.toString());
        dna.dataStore().putDocument(path().child(SUMMARY), counts.toString());
    }

    /** What review added to the events; none before the first review save. */
    public SvTupleIterator retrieveSvExtension() {
        Option<String> text = dna.dataStore().getDocument(path().child(EXTENSION));
        // Before the first save this yields an empty iterator, not an error.
        return new SvTupleIterator(text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonArray() : new JsonArray());
    }

    /** Numbers of events by classification. */
    public Map<String, Object> classificationSummary() {
        return DNASampleData.readSummary(dna.dataStore(), path().child(SUMMARY));
    }

    /** Removes the processing results (events and what review added). */
    void reset() {
        // The "sv" entry itself is kept, so exists() stays true while isSvProcessed() becomes
        // false.
        dna.dataStore().delete(path().child(EVENTS));
        dna.dataStore().delete(path().child(EXTENSION));
        dna.dataStore().delete(path().child(SUMMARY));
    }
}
