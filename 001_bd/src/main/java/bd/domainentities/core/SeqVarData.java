package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.Path;
import bd.dbentities.io.iae.gson.IAEDataSource;
import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEReader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The sequence variants of a sample: the annotated variant positions (the annotator's JSON), the
 * notes and classifications added in review (one row per variant, see the column indexes below)
 * and its attributes: data type, processing setting, source file, decision tree, processing
 * version and the classification summary. Stored below the DNA data at "seqvar"; the entry holds
 * the attributes.
 */
public class SeqVarData {
    private static final String SEQVAR = "seqvar";
    /**
     * Same text as EVENTS_KEY: the child holds the file, while the attribute only flags that it is
     * stored.
     */
    private static final String EVENTS = "events";
    private static final String NOTES_CLASSIF = "notes-classifications";
    private static final String NIRVANA_HEADER = "nirvana-header";
    private static final String SRC_URI = "src_uri";
    private static final String DECISION_TREE = "decision_tree";
    private static final String PROC_VERSION = "proc_version";

    private final DNASampleData dna;

    SeqVarData(DNASampleData dna) {
        this.dna = dna;
    }

    /** Columns of the notes-and-classifications rows (after start, end, notes, classification, transcript). */
    public static int AUDIT_COL_IND() { return 5; }
    public static int VARIANT_INTERPRETATION_IND() { return 7; }
    public static int MARKED_EVENTS_IND() { return 8; }
    public static int RELEVANT_GENES_IND() { return 9; }

    private Path path() {
        return dna.child(SEQVAR);
    }

    private JsonObject attributes() {
        Option<String> text = dna.dataStore().getDocument(path());
        // Read from the store on every call; with no entry the result is an empty object.
        return text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
    }

    private void setAttribute(String key, String value) {
        // Writes back the whole entry. On a sample without sequence variant data this creates the
        // entry, and exists() then becomes true.
        JsonObject o = attributes();
        o.addProperty(key, value);
        dna.dataStore().putDocument(path(), o.toString());
    }

    private Option<String> attribute(String key) {
        JsonElement e = attributes().get(key);
        // A JSON null counts as absent. A non-primitive value makes getAsString throw.
        return e == null || e.isJsonNull() ? Option.empty() : Option.apply(e.getAsString());
    }

    /** The attributes as text (what sample queries match). */
    Map<String, String> attributeValues() {
        return BdJsonEntity.toStringMap(attributes());
    }

    /** Whether the sample has sequence variant data. */
    public boolean exists() {
        return dna.dataStore().stat(path()).isDefined();
    }

    /**
     * Starts the sequence variant data of the sample: the variant file it comes from, its data
     * type and the processing setting to use.
     */
    public void create(DbURI source, String dataType, String processingSetting) {
        // Replaces the whole entry, dropping any events flag, decision tree or processing version.
        // Child entries stay.
        JsonObject o = new JsonObject();
        o.addProperty(SRC_URI, source.toString());
        o.addProperty(SeqVarData$.MODULE$.DATA_TYPE_NAME(), dataType);
        o.addProperty(SeqVarData$.MODULE$.SETTING_NAME_KEY(), processingSetting);
        dna.dataStore().putDocument(path(), o.toString());
    }

    public Option<DbURI> getSrcFileURIOption() {
        Option<String> uri = attribute(SRC_URI);
        return uri.isDefined() ? Option.apply(DbURI.parse(uri.get())) : Option.empty();
    }

    public Option<String> settingName() {
        return attribute(SeqVarData$.MODULE$.SETTING_NAME_KEY());
    }

    public void updateSettingName(String settingName) {
        setAttribute(SeqVarData$.MODULE$.SETTING_NAME_KEY(), settingName);
    }

    public void updateDataTypeName(String dataType) {
        setAttribute(SeqVarData$.MODULE$.DATA_TYPE_NAME(), dataType);
    }

    /** The version of the processing that annotated the variants. */
    public Option<String> procVersion() {
        return attribute(PROC_VERSION);
    }

    /** The decision tree the variants were pre-classified with, "" if none. */
    public String getSeqVarDecisionTreeName() {
        Option<String> dt = attribute(DECISION_TREE);
        return dt.isDefined() ? dt.get() : "";
    }

    // ------------------------------------------------------------------ events

    /** Whether annotated variants are stored. */
    public boolean hasEvents() {
        return dna.dataStore().stat(path().child(EVENTS)).isDefined();
    }

    public boolean isSeqVarProcessed() {
        return hasEvents();
    }

    /** Stores the annotated variants (the annotator's JSON, plain or gzip) and their header. */
    public void storeEvents(File events) {
        // The file is stored first, then the header, then the flag. hasEvents checks the file, not
        // the flag, so an error in readHeader still leaves events visible.
        dna.dataStore().putFile(path().child(EVENTS), events);
        dna.dataStore().putDocument(path().child(NIRVANA_HEADER), readHeader(events).toString());
        setAttribute(SeqVarData$.MODULE$.EVENTS_KEY(), "true");
    }

    /** The stored variant positions (fields left out as the strategy says). */
    public Seq<IAEPosition> retrieveEvents(IAEExclusionStrategy exclusionStrategy) {
        Option<java.io.InputStream> in = dna.dataStore().openStream(path().child(EVENTS));
        // No stored events gives an empty list, not an error.
        if (in.isEmpty()) {
            return JavaConversions.asScalaBuffer(new ArrayList<IAEPosition>()).toList();
        }
        try {
            return JavaConversions.asScalaBuffer(IAEReader.readPositions(in.get(), exclusionStrategy)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The header of the annotator's JSON (its "header" member), {} if it has none. */
    private static JsonObject readHeader(File events) {
        try (InputStream raw = new FileInputStream(events);
             JsonReader json = new JsonReader(new InputStreamReader(decompressed(raw), StandardCharsets.UTF_8))) {
            // A top-level value that is not an object has no header.
            if (json.peek() != JsonToken.BEGIN_OBJECT) {
                return new JsonObject();
            }
            json.beginObject();
            while (json.hasNext()) {
                // Scans the top-level members and skips the others, so "header" may come anywhere.
                // The first one found is returned.
                if ("header".equals(json.nextName())) {
                    return JsonParser.parseReader(json).getAsJsonObject();
                }
                json.skipValue();
            }
            return new JsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream decompressed(InputStream in) throws IOException {
        java.io.BufferedInputStream b = new java.io.BufferedInputStream(in);
        // mark(2) allows reset after peeking the two gzip magic bytes 0x1f 0x8b. A shorter file
        // reads -1 and is treated as plain.
        b.mark(2);
        int m1 = b.read();
        int m2 = b.read();
        b.reset();
        return m1 == 0x1f && m2 == 0x8b ? new GZIPInputStream(b) : b;
    }

    public NirvanaHeader getNirvanaHeader() {
        Option<String> text = dna.dataStore().getDocument(path().child(NIRVANA_HEADER));
        JsonObject h = text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
        List<IAEDataSource> sources = new ArrayList<>();
        if (h.has("dataSources")) {
            Gson gson = new Gson();
            for (JsonElement e : h.getAsJsonArray("dataSources")) {
                sources.add(gson.fromJson(e, IAEDataSource.class));
            }
        }
        return new NirvanaHeader(h.has("annotator") ? h.get("annotator").getAsString() : "",
                h.has("dataVersion") ? textOf(h.get("dataVersion")) : "",
                JavaConversions.asScalaBuffer(sources).toList());
    }

    private static String textOf(JsonElement e) {
        // A dataVersion that is an object or array is kept as its JSON text.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    // ------------------------------------------------------------------ review

    /** The notes and classifications of the variants, one row per variant in stored order. */
    public Option<GenomeData> notesClassif() {
        return GenomeDataIO.retrieve(dna.dataStore(), path().child(NOTES_CLASSIF));
    }

    public void storeNotesClassif(GenomeData notesAndClassifications) {
        GenomeDataIO.store(dna.dataStore(), path().child(NOTES_CLASSIF), notesAndClassifications);
        Map<String, Object> counts = new java.util.LinkedHashMap<>();
        for (bd.collections.tbl.Tuple t : GenomeDataIO.rows(notesAndClassifications)) {
            // The classification is column 3. A missing or null value counts as UNCLASSIFIED. For
            // example, rows classified Benign, Benign and null give Benign 2 and UNCLASSIFIED 1.
            String c = t.length() > 3 && t.apply(3) != null ? t.apply(3).toString()
                    : EventClassificationSummary$.MODULE$.UNCLASSIFIED();
            counts.put(c, (Integer) counts.getOrDefault(c, 0) + 1);
        }
        storeSummary(counts);
    }

    public void storeClassificationsSummaryMap(scala.collection.Map<String, Object> summary) {
        storeSummary(JavaConversions.mapAsJavaMap(summary));
    }

    private void storeSummary(Map<String, Object> summary) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : summary.entrySet()) {
            // Values must be Numbers, or the cast throws. intValue truncates, so 2.7 is stored as
            // 2.
            o.addProperty(e.getKey(), ((Number) e.getValue()).intValue());
        }
        dna.dataStore().putDocument(path().child(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY()), o.toString());
        // The summary child is written before the flag attribute is set.
        setAttribute(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY(), "true");
    }

    /** Numbers of variants by classification. */
    public Map<String, Object> classificationSummary() {
        return DNASampleData.readSummary(dna.dataStore(), path().child(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY()));
    }

    /** Removes the processing results (annotated variants and what review added). */
    void reset() {
        // Does nothing for a sample without data. Source URI, data type and setting name are kept,
        // so the sample can be processed again.
        if (exists()) {
            dna.dataStore().delete(path().child(EVENTS));
            dna.dataStore().delete(path().child(NIRVANA_HEADER));
            dna.dataStore().delete(path().child(NOTES_CLASSIF));
            dna.dataStore().delete(path().child(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY()));
            JsonObject o = attributes();
            o.remove(SeqVarData$.MODULE$.EVENTS_KEY());
            o.remove(SeqVarData$.MODULE$.CLASSIFICATION_SUMMARY());
            o.remove(DECISION_TREE);
            o.remove(PROC_VERSION);
            dna.dataStore().putDocument(path(), o.toString());
        }
    }
}
