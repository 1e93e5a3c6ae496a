package bd.domainentities.core;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.io.PathExistsException;
import bd.dbentities.query.QueryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import legacy.bd.cgh.model.Gender;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A sample of a project: its sample type, its attributes (factors) and, below it, its DNA data
 * ({@link #dnaData()}), gene panel, guideline-variant checklist and lock records. Stored in the
 * project's store at {@code samples:<name>}; the document holds "sampleType", "factors",
 * "attributes" (who stages or locked it), "version" and the phenotype details.
 */
public class Sample extends StagableEntity {
    /**
     * Keys of the stored sample document; renaming one leaves existing stored values unread.
     */
    private static final String SAMPLE_TYPE = "sampleType";
    private static final String FACTORS = "factors";
    private static final String PHENOTYPE_EXPRESSIVITY = "phenotypeExpressivity";
    private static final String LOCKED_ONTOLOGY_RELEASE = "lockedPhenotypeOntologyRelease";
    private static final String LOCKED_REGIONS = "lockedRegions";
    private static final String LOCKED_REGIONS_TIME = "lockedRegionsTime";
    private static final String GENE_PANELS = "genepanels";
    private static final String GUIDELINE_VARIANTS = "guidelinevariants";
    private static final String GUIDELINE_AUDIT = "guidelineaudit";

    /**
     * Created lazily by dnaData(), so a Sample only reaches its DNA data when it is first asked
     * for.
     */
    private DNASampleData dnaData;

    Sample(DataStore ds, String name) {
        // Package-private; other callers go through loadSample, which neither reads nor checks the
        // store.
        super(ds, samplePath(name), name);
    }

    /** Where a sample is stored in its project's store. */
    public static Path samplePath(String name) {
        return Path.of("samples", name);
    }

    /** The sample named name in the project store ds; it need not exist (yet). */
    public static Sample loadSample(DataStore ds, String name) {
        return new Sample(ds, name);
    }

    /** Makes sample show what is stored now (after somebody else changed it). */
    public static void updateFromStore(Sample sample, DataStore ds) {
        sample.refresh();
    }

    /** Runs body as a write transaction on sample as the current user. */
    public static <T> T transactSampleWithThrowRuntime(Sample sample, Callable<T> body) {
        // Writes as the current user and host; use the overload below to act on behalf of another
        // user.
        return sample.transact(body, currentUser(), currentHost());
    }

    public static <T> T transactSampleWithThrowRuntime(Sample sample, Callable<T> body, String user, String host) {
        return sample.transact(body, user, host);
    }

    // ------------------------------------------------------------------ attribute names

    public static String DISPLAY_NAME() {
        return Sample$.MODULE$.DISPLAY_NAME();
    }

    public static String GENDER() {
        return Sample$.MODULE$.GENDER();
    }

    public static String CONTROL_GENDER() {
        return Sample$.MODULE$.CONTROL_GENDER();
    }

    public static String PHENOTYPES() {
        return Sample$.MODULE$.PHENOTYPES();
    }

    public static String CANCER_WHO() {
        return Sample$.MODULE$.CANCER_WHO();
    }

    public static String CANCER_ONCOTREE() {
        return Sample$.MODULE$.CANCER_ONCOTREE();
    }

    public static String ISCN() {
        return Sample$.MODULE$.ISCN();
    }

    public static String NOTES() {
        return Sample$.MODULE$.NOTES();
    }

    public static String REFERENCES() {
        return Sample$.MODULE$.REFERENCES();
    }

    public static String SAMPLE_INTERPRETATION() {
        return Sample$.MODULE$.SAMPLE_INTERPRETATION();
    }

    public static String WORD_REPORT_FILE_NAME() {
        return Sample$.MODULE$.WORD_REPORT_FILE_NAME();
    }

    public static String UNSPECIFIED() {
        return Sample$.MODULE$.UNSPECIFIED();
    }

    public static String LOCKED() {
        return Sample$.MODULE$.LOCKED();
    }

    public static float PRCT_AOH_TRHESHOLD() {
        return Sample$.MODULE$.PRCT_AOH_TRHESHOLD();
    }

    // ------------------------------------------------------------------ lifecycle

    /** Stores the new sample with its sample type; throws PathExistsException if it exists. */
    public void create(String sampleType) {
        // Factors and attributes start empty and the version at 0; saveIfAbsent refuses to
        // overwrite a document that already exists.
        reload();
        doc().addProperty(SAMPLE_TYPE, sampleType);
        doc().add(FACTORS, new JsonObject());
        doc().add(ATTRIBUTES, new JsonObject());
        doc().addProperty(VERSION, 0);
        saveIfAbsent();
    }

    /** Stores the sample document if there is none yet (the DNA data is created first). */
    void createIfAbsent() {
        // The sample type already in the document is kept, or "" if it has none.
        if (!exists()) {
            try {
                create(getString(SAMPLE_TYPE, ""));
            } catch (PathExistsException e) {
                // Another writer created the document between exists() and the save; read theirs
                // instead of failing.
                reload();
            }
        }
    }

    @Override
    public void delete() {
        super.delete();
        // The staging record is kept at staging:<sample path> in the same store, so it has to be
        // removed as well.
        dataStore().delete(Path.of("staging").child(path()));
    }

    /** Reads the sample and its DNA attributes again. */
    public void refresh() {
        reload();
        // The DNA attributes are stored below the sample, so reload() alone leaves them stale.
        dnaData().retrieveAttributes();
    }

    /** The sample's DNA data (below the sample, at {@link DNASampleData#DNA_DATA_PATH()}). */
    public synchronized DNASampleData dnaData() {
        // Synchronized so concurrent callers share one DNASampleData instead of each creating its
        // own.
        if (dnaData == null) {
            dnaData = new DNASampleData(this);
        }
        return dnaData;
    }

    public String sampleType() {
        return getString(SAMPLE_TYPE, "");
    }

    public void updateSampleType(String sampleType) {
        // The DNA data may exist before the sample document; make sure there is one to write into.
        createIfAbsent();
        setString(SAMPLE_TYPE, sampleType);
        save();
    }

    // ------------------------------------------------------------------ factors

    /** The names of the sample's attributes (factors), in stored order. */
    public List<String> factorNames() {
        return new ArrayList<>(getMap(FACTORS).keySet());
    }

    /** The value of a factor, "" if the sample has none. */
    public String factorValue(String factor) {
        String v = getMap(FACTORS).get(factor);
        return v == null ? "" : v;
    }

    /** Sets the given factors (others stay as they are). */
    public void updateFactors(scala.collection.Map<String, String> factors) {
        createIfAbsent();
        Map<String, String> all = getMap(FACTORS);
        // Merges: a given key overwrites its value, and factors not given are kept.
        all.putAll(JavaConversions.mapAsJavaMap(factors));
        setMap(FACTORS, all);
        save();
    }

    /** The display-name factor, or the sample's name when it has none. */
    public String getDisplayName() {
        String display = factorValue(DISPLAY_NAME());
        // An empty display-name value counts as missing.
        return display.isEmpty() ? name() : display;
    }

    public Option<Gender> gender() {
        return toGender(factorValue(GENDER()));
    }

    public Option<Gender> controlGender() {
        return toGender(factorValue(CONTROL_GENDER()));
    }

    private static Option<Gender> toGender(String value) {
        for (Gender g : Gender.values()) {
            // Matches the enum name ignoring case; a value matching no Gender name gives empty.
            if (g.name().equalsIgnoreCase(value)) {
                return Option.apply(g);
            }
        }
        return Option.empty();
    }

    public boolean isFemale() {
        Option<Gender> g = gender();
        // When the gender is unknown, both isFemale and isMale return false.
        return g.isDefined() && g.get() == Gender.Female;
    }

    public boolean isMale() {
        Option<Gender> g = gender();
        return g.isDefined() && g.get() == Gender.Male;
    }

    /** How strongly the sample shows a phenotype (HPO id); null if not recorded. */
    public Integer getPhenotypeExpressivity(String phenotype) {
        JsonObject o = doc().getAsJsonObject(PHENOTYPE_EXPRESSIVITY);
        return o == null || !o.has(phenotype) ? null : o.get(phenotype).getAsInt();
    }

    public void storePhenotypeExpressivity(scala.collection.Map<String, Integer> expressivity) {
        // Replaces the whole map; phenotypes not passed in lose their stored expressivity.
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Integer> e : JavaConversions.mapAsJavaMap(expressivity).entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        doc().add(PHENOTYPE_EXPRESSIVITY, o);
        save();
    }

    /** The release of the phenotype ontology the sample was locked with, "" if none. */
    public String getLockedPhenotypeOntologyRelease() {
        return getString(LOCKED_ONTOLOGY_RELEASE, "");
    }

    public void storeLockedPhenotypeOntologyRelease(String release) {
        // Reload first, so the write builds on the stored document rather than a stale copy.
        reload();
        setString(LOCKED_ONTOLOGY_RELEASE, release);
        save();
    }

    // ------------------------------------------------------------------ state

    public boolean hasArrayData() {
        return dnaData().hasArrayData();
    }

    public boolean hasSeqVarData() {
        return dnaData().seqvarData().exists();
    }

    public boolean hasSvData() {
        return dnaData().svData().exists();
    }

    public boolean isSvProcessed() {
        return dnaData().svData().isSvProcessed();
    }

    /** Whether the sample's review has started (its workflow stage is past "not reviewed"). */
    public boolean isUnderReview() {
        String stage = dnaData().getWorkflowStage();
        // An empty stage means the sample was never staged, so it does not count as under review.
        return !stage.isEmpty() && !WorkflowStage.NOT_REVIEWED().equals(stage);
    }

    /** Marks imported results as processed, so the sample is shown and reviewed like a processed one. */
    public void markAlreadyProcessed() {
        Map<String, String> attrs = new LinkedHashMap<>();
        // One server timestamp serves as both start and end, so processing shows as taking no
        // time.
        String now = Long.toString(dnaData().serverTimeStamp());
        attrs.put(DNASampleData.STATUS(), DNASampleData.PROCESSED());
        attrs.put(DNASampleData.ONCE_PROCESSED(), DNASampleData.YES());
        attrs.put(DNASampleData.PROC_START_TIMESTAMP(), now);
        attrs.put(DNASampleData.PROC_END_TIMESTAMP(), now);
        // Only when no stage is set, so a review that has already started is not sent back to "not
        // reviewed".
        if (dnaData().getWorkflowStage().isEmpty()) {
            attrs.put(DNASampleData.WF_STAGE(), WorkflowStage.NOT_REVIEWED());
        }
        dnaData().updateAttributes(JavaConversions.mapAsScalaMap(attrs));
    }

    // ------------------------------------------------------------------ resets

    /** Removes every processing result (events, notes, sequence and structural variant events). */
    public void resetAll() {
        // resetSample does not touch structural variants, so they are reset separately.
        resetSample(true, true, true);
        dnaData().svData().reset();
    }

    /** Removes the copy number and structural variant results (they depend on the gender). */
    public void resetCnAndSv() {
        // Sequence variant results are kept; only probes, array events and structural variants are
        // cleared.
        dnaData().resetArray(true, true);
        dnaData().svData().reset();
    }

    /** Removes the chosen processing results; the sample then needs processing again. */
    public void resetSample(boolean probes, boolean arrayEvents, boolean seqVar) {
        dnaData().resetArray(probes, arrayEvents);
        if (seqVar) {
            dnaData().seqvarData().reset();
        }
    }

    // ------------------------------------------------------------------ locking records

    /** Records the region lists the review used, kept with the signed-off sample. */
    public void saveRegionsForLocking(scala.collection.Set<String> regions) {
        reload();
        List<String> sorted = new ArrayList<>(JavaConversions.setAsJavaSet(regions));
        // A stable order whatever the set's iteration order, e.g. "alpha", "Beta", "gamma".
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        setStrings(LOCKED_REGIONS, sorted.toArray(new String[0]));
        // Stored as milliseconds; regionListStateHtmlView parses it back with Long.parseLong into
        // a Date.
        setString(LOCKED_REGIONS_TIME, Long.toString(dnaData().serverTimeStamp()));
        save();
    }

    public boolean hasRegionListState() {
        return doc().has(LOCKED_REGIONS);
    }

    /** The region lists recorded at locking, as HTML list items. */
    public String regionListStateHtmlView() {
        StringBuilder html = new StringBuilder();
        String time = getString(LOCKED_REGIONS_TIME, "");
        // With no recorded time, every item shows an empty time. Formatting uses the JVM's default
        // locale and time zone.
        String when = time.isEmpty() ? "" : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(time)));
        for (String region : getStrings(LOCKED_REGIONS)) {
            html.append("<li>").append(region).append(" <ul><le>In use at locking: ").append(when).append("</le></ul></li>");
        }
        return html.toString();
    }

    // ------------------------------------------------------------------ gene panel

    private Path genePanelPath(String key) {
        return path().child(GENE_PANELS).child(key);
    }

    public void storeGenePanel(String key, GenePanelDbData panel) {
        JsonObject o = new JsonObject();
        // A null panel name is left out; loadGenePanel reads an absent name back as "".
        if (panel.getPanelName() != null) {
            o.addProperty("panelName", panel.getPanelName());
        }
        JsonArray rows = new JsonArray();
        for (String[] row : panel.getTableData()) {
            rows.add(fromStrings(row));
        }
        o.add("rows", rows);
        // Each panel is a separate document below the sample, keyed by key, so save() on the
        // sample does not change it.
        dataStore().putDocument(genePanelPath(key), o.toString());
    }

    /** The stored panel; an empty one if none is stored. */
    public GenePanelDbData loadGenePanel(String key) {
        Option<String> text = dataStore().getDocument(genePanelPath(key));
        if (text.isEmpty()) {
            // A missing panel gives an empty panel, never null.
            return GenePanelDbData.empty();
        }
        JsonObject o = JsonParser.parseString(text.get()).getAsJsonObject();
        List<String[]> rows = new ArrayList<>();
        for (JsonElement r : o.getAsJsonArray("rows")) {
            rows.add(toStrings(r.getAsJsonArray()));
        }
        return new GenePanelDbData(o.has("panelName") ? o.get("panelName").getAsString() : "", rows);
    }

    public void deleteGenePanel(String key) {
        dataStore().delete(genePanelPath(key));
    }

    // ------------------------------------------------------------------ guideline variants

    public void storeGuidelineVariants(String guidelineName, Seq<GuidelineVariantDbRow> rows) {
        JsonObject o = new JsonObject();
        o.addProperty("name", guidelineName);
        JsonArray table = new JsonArray();
        for (GuidelineVariantDbRow r : JavaConversions.seqAsJavaList(rows)) {
            JsonObject row = new JsonObject();
            row.addProperty("guideline", r.guideline());
            row.addProperty("detected", r.detected());
            row.addProperty("notDetected", r.notDetected());
            table.add(row);
        }
        o.add("rows", table);
        // One checklist per sample: storing replaces the previous one, whatever its guideline
        // name.
        dataStore().putDocument(path().child(GUIDELINE_VARIANTS), o.toString());
    }

    public Option<GuidelineVariantsDbData> getGuidelineVariants() {
        Option<String> text = dataStore().getDocument(path().child(GUIDELINE_VARIANTS));
        if (text.isEmpty()) {
            return Option.empty();
        }
        JsonObject o = JsonParser.parseString(text.get()).getAsJsonObject();
        List<GuidelineVariantDbRow> rows = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("rows")) {
            JsonObject r = e.getAsJsonObject();
            rows.add(new GuidelineVariantDbRow(r.get("guideline").getAsString(),
                    r.get("detected").getAsBoolean(), r.get("notDetected").getAsBoolean()));
        }
        return Option.apply(new GuidelineVariantsDbData(o.get("name").getAsString(),
                JavaConversions.asScalaBuffer(rows).toList()));
    }

    public void storeGuidelineAuditLog(Note[] audit) {
        dataStore().putDocument(path().child(GUIDELINE_AUDIT), Note.formatNotes(audit));
    }

    public Note[] retrieveGuidelineAuditLog() {
        Option<String> text = dataStore().getDocument(path().child(GUIDELINE_AUDIT));
        // With no stored log, the result is an empty array rather than null.
        return text.isEmpty() ? new Note[0] : Note.parseNotes(text.get());
    }

    // ------------------------------------------------------------------ duplicate

    /**
     * Copies the sample to a new sample of the given type under an unused name ("name (2)",
     * "name (3)", ...) and returns that name. The copy keeps only the listed factors; its DNA data
     * is described by the given organism, build, data type, platform and manufacturer and is
     * recorded as created by user.
     */
    public String createDuplicate(String sampleType, String[] factorNames, String organism, String build, String dataType,
                                  String platform, String manufacturer, String user, QueryClient queryClient) {
        DataStore ds = dataStore();
        String newName = null;
        // Starts at 2 and takes the first free name: if "S (2)" exists, sample "S" is copied to "S
        // (3)".
        for (int i = 2; newName == null; i++) {
            String candidate = name() + " (" + i + ")";
            if (!ds.exists(samplePath(candidate))) {
                newName = candidate;
            }
        }
        // Copies what is stored at the sample path; the copied document's fields are then
        // overwritten below.
        ds.copy(path(), samplePath(newName));
        Sample copy = loadSample(ds, newName);
        // Names the sample does not have are ignored; the copy keeps the sample's stored factor
        // order, not the order of factorNames.
        Set<String> keep = new HashSet<>(Arrays.asList(factorNames));
        Map<String, String> factors = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : getMap(FACTORS).entrySet()) {
            if (keep.contains(f.getKey())) {
                factors.put(f.getKey(), f.getValue());
            }
        }
        copy.doc().addProperty(SAMPLE_TYPE, sampleType);
        copy.setMap(FACTORS, factors);
        // Clears who staged or locked it, the staging host and the version, so the copy starts
        // like a newly created sample.
        copy.doc().add(ATTRIBUTES, new JsonObject());
        copy.doc().remove(STAGED_HOST);
        copy.doc().addProperty(VERSION, 0);
        copy.save();
        Map<String, String> dna = new LinkedHashMap<>();
        dna.put(DNASampleData.ORG(), organism);
        dna.put(DNASampleData.BUILD(), build);
        dna.put(DNASampleData.DATATYPE(), dataType);
        dna.put(DNASampleData.PLATFORM(), platform);
        dna.put(DNASampleData.MANUFACTURER(), manufacturer);
        dna.put(DNASampleData.CREATED_BY(), user);
        // The copy's DNA data is described by the given values and records user as its creator.
        copy.dnaData().updateAttributes(JavaConversions.mapAsScalaMap(dna));
        return newName;
    }
}
