/*
 * Maps one sample type to a JSON document under sampletypes:<name>, with typed accessors over
 * plain strings, booleans, a doubles object and structured arrays and objects. Setters change only
 * the entity's document, and persist saves it. Report templates are split in two: each Word file
 * is stored at its own path under the entity's templates child, keyed by UUID, while the
 * document's reportTemplates array holds the references (id, display name, tags). The
 * template-writing methods keep these two in step and then save the references themselves through
 * writeReferences, which reloads first.
 */
package bd.domainentities.core;

import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import scala.Option;
import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple4;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A sample type: how its samples are uploaded and processed (organism, build, data types,
 * platform, processing settings, task queue), which attributes (factors) they have, how their
 * events are classified and reviewed (classifications, decision trees, workflow stages, gene
 * panels, guideline variants, QC thresholds, display and report defaults) and its Word report
 * templates. Stored in the system store at {@code sampletypes:<name>}; templates below it.
 * A new SampleType of a name not stored yet starts empty and is stored by {@link #persist()}.
 */
public class SampleType extends BdJsonEntity {
    /**
     * Root of all sample types; a type's path is this root's child named after it.
     */
    private static final Path SAMPLE_TYPES = Path.of("sampletypes");
    /**
     * Child of a type's own path under which its template files sit, one per template id.
     */
    private static final String TEMPLATES = "templates";

    public SampleType(DataStore ds, String name) {
        super(ds, SAMPLE_TYPES.child(name), name);
    }

    /** The names of the stored sample types. */
    public static String[] listNames(DataStore ds) {
        List<String> names = new ArrayList<>();
        for (String n : ds.list(SAMPLE_TYPES)) {
            // A listed name counts only if stat finds an entry at its path.
            if (ds.stat(SAMPLE_TYPES.child(n)).isDefined()) {
                names.add(n);
            }
        }
        return names.toArray(new String[0]);
    }

    // ------------------------------------------------------------------ constants

    public static String CL_TYPE_BENIGN() { return "Benign"; }
    public static String CL_TYPE_PATHOGENIC() { return "Pathogenic"; }
    public static String CL_TYPE_UNSPECIFIED() { return "Unspecified"; }

    /**
     * Names of numeric settings, in the form retrieveDouble and setDouble take as keys in the
     * doubles object.
     */
    public static String QC_WARN_THRESHOLD() { return "qcWarnThreshold"; }
    public static String QC_FAIL_THRESHOLD() { return "qcFailThreshold"; }
    public static String SNP_QC_WARN_THRESHOLD() { return "snpQcWarnThreshold"; }
    public static String SNP_QC_FAIL_THRESHOLD() { return "snpQcFailThreshold"; }
    public static String BAM_NONUSABLE_QC_WARN_THRESHOLD() { return "bamNonusableQcWarnThreshold"; }
    public static String BAM_NONUSABLE_QC_FAIL_THRESHOLD() { return "bamNonusableQcFailThreshold"; }
    public static String BAM_INVALID_QC_WARN_THRESHOLD() { return "bamInvalidQcWarnThreshold"; }
    public static String BAM_INVALID_QC_FAIL_THRESHOLD() { return "bamInvalidQcFailThreshold"; }
    public static String BAM_MAPQ_QC_WARN_THRESHOLD() { return "bamMapqQcWarnThreshold"; }
    public static String BAM_MAPQ_QC_FAIL_THRESHOLD() { return "bamMapqQcFailThreshold"; }
    public static String BAM_BASEQ_QC_WARN_THRESHOLD() { return "bamBaseqQcWarnThreshold"; }
    public static String BAM_BASEQ_QC_FAIL_THRESHOLD() { return "bamBaseqQcFailThreshold"; }

    // ------------------------------------------------------------------ storing

    /** Stores the sample type as set up. */
    public void persist() {
        // Also needed after any setter below, since those only change the document.
        save();
    }

    // ------------------------------------------------------------------ plain settings

    public String getOrganism() { return getString("organism", ""); }
    public void setOrganism(String v) { setString("organism", v); }
    public String getBuild() { return getString("build", ""); }
    public void setBuild(String v) { setString("build", v); }
    public String getDataType() { return getString("dataType", ""); }
    public void setDataType(String v) { setString("dataType", v); }
    public String getManufacturer() { return getString("manufacturer", ""); }
    public void setManufacturer(String v) { setString("manufacturer", v); }
    public String getPlatform() { return getString("platform", ""); }
    public void setPlatform(String v) { setString("platform", v); }
    public String getExternalDataType() { return getString("externalDataType", ""); }
    public void setExternalDataType(String v) { setString("externalDataType", v); }
    public String getSNVDataType() { return getString("snvDataType", ""); }
    public void setSNVDataType(String v) { setString("snvDataType", v); }
    public String getSvDataType() { return getString("svDataType", ""); }
    public void setSvDataType(String v) { setString("svDataType", v); }
    public String getSampleClass() { return getString("sampleClass", ""); }
    public void setSampleClass(String v) { setString("sampleClass", v); }
    public String getTestType() { return getString("testType", ""); }
    public void setTestType(String v) { setString("testType", v); }
    public String getProcessingSettings() { return getString("processingSettings", ""); }
    public void setProcessingSettings(String v) { setString("processingSettings", v); }
    public String getSnvProcessingSettings() { return getString("snvProcessingSettings", ""); }
    public void setSnvProcessingSettings(String v) { setString("snvProcessingSettings", v); }
    public String[] getProcessingOptions() { return getStrings("processingOptions"); }
    public void setProcessingOptions(String[] v) { setStrings("processingOptions", v); }
    public String[] getSNVProcessingOptions() { return getStrings("snvProcessingOptions"); }
    public void setSNVProcessingOptions(String[] v) { setStrings("snvProcessingOptions", v); }
    public String[] getWorkflowStages() { return getStrings("workflowStages"); }
    public void setWorkflowStages(String[] v) { setStrings("workflowStages", v); }
    public String getSelectedClassificationRule() { return getString("selectedClassificationRule", ""); }
    public void setSelectedClassificationRule(String v) { setString("selectedClassificationRule", v); }
    /**
     * Unset boolean settings read as false.
     */
    public boolean getClassifyOnEdit() { return getBoolean("classifyOnEdit", false); }
    public void setClassifyOnEdit(boolean v) { setBoolean("classifyOnEdit", v); }
    public boolean isExternal() { return getBoolean("external", false); }
    public void setExternal(boolean v) { setBoolean("external", v); }
    public boolean getIncludeChrM() { return getBoolean("includeChrM", false); }
    public void setIncludeChrM(boolean v) { setBoolean("includeChrM", v); }
    public boolean shouldRunHrd() { return getBoolean("runHrd", false); }
    public void setRunHrd(boolean v) { setBoolean("runHrd", v); }

    /** The queue the samples' processing tasks go to; none for the default queue. */
    public Option<String> getTaskQueue() {
        String q = getString("taskQueue", "");
        // Both an unset and an empty queue give None, so storing "" selects the default queue.
        return q.isEmpty() ? Option.empty() : Option.apply(q);
    }

    public void setTaskQueue(String queue) {
        setString("taskQueue", queue);
    }

    /** Whether the samples have copy number (array) data. */
    public boolean hasArray() {
        // For example, a dataType of "" gives false, and any non-empty data type gives true.
        return !getDataType().isEmpty();
    }

    public boolean hasSnv() {
        return !getSNVDataType().isEmpty();
    }

    public boolean hasSv() {
        return !getSvDataType().isEmpty();
    }

    /** A numeric setting (QC thresholds); dflt if not set. */
    public Double retrieveDouble(String key, Double dflt) {
        // Gson returns null for a missing doubles object, so both that and a missing key fall back
        // to dflt.
        JsonObject d = doc().getAsJsonObject("doubles");
        return d != null && d.has(key) ? d.get(key).getAsDouble() : dflt;
    }

    public void setDouble(String key, Double value) {
        JsonObject d = doc().getAsJsonObject("doubles");
        // Creates the doubles object on first use so the first setDouble has somewhere to write.
        if (d == null) {
            d = new JsonObject();
            doc().add("doubles", d);
        }
        d.addProperty(key, value);
    }

    // ------------------------------------------------------------------ structured settings

    /** The factors: name, type, allowed values (labels) and whether shown on the home page. */
    @SuppressWarnings("unchecked")
    public Tuple4<String, String, String[], Boolean>[] getFactors() {
        // Each element must be an object with name, labels and visible; a missing or JSON-null
        // type reads as null.
        JsonArray a = doc().getAsJsonArray("factors");
        List<Tuple4<String, String, String[], Boolean>> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                JsonObject f = e.getAsJsonObject();
                out.add(new Tuple4<>(f.get("name").getAsString(),
                        f.has("type") && !f.get("type").isJsonNull() ? f.get("type").getAsString() : null,
                        toStrings(f.getAsJsonArray("labels")), f.get("visible").getAsBoolean()));
            }
        }
        // Generic array creation is not possible in Java, hence the raw Tuple4 array and the
        // unchecked suppression.
        return out.toArray(new Tuple4[0]);
    }

    public void setFactors(Tuple4<String, String, String[], Boolean>[] factors) {
        JsonArray a = new JsonArray();
        for (Tuple4<String, String, String[], Boolean> f : factors) {
            JsonObject o = new JsonObject();
            o.addProperty("name", f._1());
            // Gson stores a null type as JSON null, which getFactors reads back as null, so null
            // types survive a round trip.
            o.addProperty("type", f._2());
            o.add("labels", fromStrings(f._3()));
            o.addProperty("visible", f._4());
            a.add(o);
        }
        // Replaces the whole list, so factors left out of the argument are removed.
        doc().add("factors", a);
    }

    /** The event classifications: name, colour (decimal RGB) and classification type. */
    @SuppressWarnings("unchecked")
    public Tuple3<String, String, String>[] getEventClassifications() {
        JsonArray a = doc().getAsJsonArray("eventClassifications");
        List<Tuple3<String, String, String>> out = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                // Each classification is a three-string array [name, colour, type], for example
                // ["Pathogenic", "255", "Pathogenic"]; a shorter array throws on indexing.
                String[] c = toStrings(e.getAsJsonArray());
                out.add(new Tuple3<>(c[0], c[1], c[2]));
            }
        }
        return out.toArray(new Tuple3[0]);
    }

    public void setEventClassifications(Tuple3<String, String, String>[] classifications) {
        JsonArray a = new JsonArray();
        for (Tuple3<String, String, String> c : classifications) {
            a.add(fromStrings(new String[]{c._1(), c._2(), c._3()}));
        }
        doc().add("eventClassifications", a);
    }

    private scala.collection.immutable.Map<String, String> scalaMap(String key) {
        return toScala(getMap(key));
    }

    /**
     * Copies into a LinkedHashMap so the stored JSON follows the Scala map's iteration order.
     */
    private void setScalaMap(String key, scala.collection.Map<String, String> map) {
        setMap(key, new LinkedHashMap<>(JavaConversions.mapAsJavaMap(map)));
    }

    /** The admin's default review display preferences (serialized preference categories). */
    public scala.collection.immutable.Map<String, String> getDefaultDisplaySettings() {
        return scalaMap("defaultDisplaySettings");
    }

    public void setDefaultDisplaySettings(scala.collection.Map<String, String> settings) {
        setScalaMap("defaultDisplaySettings", settings);
    }

    /** The PDF report options. */
    public scala.collection.immutable.Map<String, String> getDefaultReportOptions() {
        return scalaMap("defaultReportOptions");
    }

    public void setDefaultReportOptions(scala.collection.Map<String, String> options) {
        setScalaMap("defaultReportOptions", options);
    }

    /** The classification decision trees: name to source. */
    public scala.collection.immutable.Map<String, String> getClassificationRules() {
        return scalaMap("classificationRules");
    }

    public void setClassificationRules(scala.collection.Map<String, String> rules) {
        setScalaMap("classificationRules", rules);
    }

    /** The gene panels by name. */
    public Map<String, GenePanelDbData> getPanels() {
        // The panels object is keyed by panel key; each value needs a rows array of string arrays.
        Map<String, GenePanelDbData> panels = new LinkedHashMap<>();
        JsonObject o = doc().getAsJsonObject("panels");
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonObject p = e.getValue().getAsJsonObject();
                List<String[]> rows = new ArrayList<>();
                for (JsonElement r : p.getAsJsonArray("rows")) {
                    rows.add(toStrings(r.getAsJsonArray()));
                }
                panels.put(e.getKey(), new GenePanelDbData(
                        p.has("panelName") ? p.get("panelName").getAsString() : e.getKey(), rows));
            }
        }
        return panels;
    }

    public void setPanels(Map<String, GenePanelDbData> panels) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, GenePanelDbData> e : panels.entrySet()) {
            JsonObject p = new JsonObject();
            // Always writes panelName, so a panel read back never falls back to its key.
            p.addProperty("panelName", e.getValue().getPanelName());
            JsonArray rows = new JsonArray();
            for (String[] row : e.getValue().getTableData()) {
                rows.add(fromStrings(row));
            }
            p.add("rows", rows);
            o.add(e.getKey(), p);
        }
        doc().add("panels", o);
    }

    /** The guideline-variant list: its name and variants. */
    public Option<Tuple2<String, Seq<String>>> getGuidelineVariants() {
        // An absent object gives None; a present one must have both name and variants.
        JsonObject g = doc().getAsJsonObject("guidelineVariants");
        if (g == null) {
            return Option.empty();
        }
        List<String> vars = new ArrayList<>(java.util.Arrays.asList(toStrings(g.getAsJsonArray("variants"))));
        return Option.apply(new Tuple2<>(g.get("name").getAsString(), JavaConversions.asScalaBuffer(vars).toList()));
    }

    public void setGuidelineVariants(String name, Seq<String> variants) {
        JsonObject g = new JsonObject();
        g.addProperty("name", name);
        g.add("variants", fromStrings(JavaConversions.seqAsJavaList(variants).toArray(new String[0])));
        doc().add("guidelineVariants", g);
    }

    public void deleteGuidelineVariants() {
        // Changes only the document; persist writes the removal.
        doc().remove("guidelineVariants");
    }

    // ------------------------------------------------------------------ report templates

    private Path templatePath(String id) {
        // For example, template id u of type "A" lives at sampletypes:A:templates:u.
        return path().child(TEMPLATES).child(id);
    }

    /** The stored report templates. */
    public Seq<ReportTemplateFromDB> getCachedReportTemplateReferences() {
        List<ReportTemplateFromDB> out = new ArrayList<>();
        // References live in the document, while the files are stored separately at
        // templatePath(id).
        JsonArray a = doc().getAsJsonArray("reportTemplates");
        if (a != null) {
            for (JsonElement e : a) {
                JsonObject t = e.getAsJsonObject();
                List<String> tags = new ArrayList<>(java.util.Arrays.asList(toStrings(t.getAsJsonArray("tags"))));
                // Each reference records this type's name as its owner, which
                // saveCachedReportTemplates compares to decide whether a file must be copied.
                out.add(new ReportTemplateFromDB(UUID.fromString(t.get("id").getAsString()),
                        t.get("displayName").getAsString(), JavaConversions.asScalaBuffer(tags).toList(), name()));
            }
        }
        return JavaConversions.asScalaBuffer(out).toList();
    }

    private void writeReferences(List<JsonObject> refs) {
        // Reload replaces the document with the stored one, so setter changes not yet persisted
        // are dropped; only reportTemplates is changed before saving.
        reload();
        JsonArray a = new JsonArray();
        refs.forEach(a::add);
        doc().add("reportTemplates", a);
        save();
    }

    /**
     * The JSON shape getCachedReportTemplateReferences reads back: id as a UUID string,
     * displayName and a tags array.
     */
    private static JsonObject reference(UUID id, String displayName, Seq<String> tags) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id.toString());
        o.addProperty("displayName", displayName);
        o.add("tags", fromStrings(JavaConversions.seqAsJavaList(tags).toArray(new String[0])));
        return o;
    }

    /**
     * Stores the templates as edited: new template files are uploaded, templates no longer
     * listed are removed.
     */
    public void storeReportTemplates(Seq<ReportTemplate> templates) {
        List<JsonObject> refs = new ArrayList<>();
        List<String> keep = new ArrayList<>();
        for (ReportTemplate t : JavaConversions.seqAsJavaList(templates)) {
            // A template without new content keeps its stored file; only its reference is
            // rewritten.
            if (t.template() != null) {
                dataStore().putFile(templatePath(t.id().toString()), t.template());
            }
            refs.add(reference(t.id(), t.displayName(), t.tags()));
            keep.add(t.id().toString());
        }
        // Any stored file whose id is not among the given templates is deleted, so the list passed
        // in must be complete.
        for (String stored : dataStore().list(path().child(TEMPLATES))) {
            if (!keep.contains(stored)) {
                dataStore().delete(templatePath(stored));
            }
        }
        // The references are written after the file uploads and deletions.
        writeReferences(refs);
    }

    /** Takes over the given stored templates (of another sample type) with their files. */
    public void saveCachedReportTemplates(Seq<ReportTemplateFromDB> templates) {
        List<JsonObject> refs = new ArrayList<>();
        for (ReportTemplateFromDB t : JavaConversions.seqAsJavaList(templates)) {
            // Files of templates already owned by this type stay where they are. Others are copied
            // from the owner type's path under the same id, for example from
            // sampletypes:A:templates:u to sampletypes:B:templates:u.
            if (!t.sampleType().equals(name())) {
                dataStore().copy(SAMPLE_TYPES.child(t.sampleType()).child(TEMPLATES).child(t.id().toString()),
                        templatePath(t.id().toString()));
            }
            refs.add(reference(t.id(), t.displayName(), t.tags()));
        }
        writeReferences(refs);
    }

    /** Takes over all templates of another sample type (when a sample type is renamed). */
    public void copyReportTemplates(SampleType from) {
        // Every reference read from another type carries that type's name, so each file is copied
        // over; the references then replace this type's list.
        saveCachedReportTemplates(from.getCachedReportTemplateReferences());
    }

    /** The template file of the given id. */
    public Outputable streamReportTemplate(String id) {
        // A missing file surfaces as a CompletionException naming the id and the sample type.
        Option<Outputable> out = dataStore().stream(templatePath(id));
        if (out.isEmpty()) {
            throw new legacy.bd.util.CompletionException("Report template " + id + " of sample type " + name() + " not found");
        }
        return out.get();
    }
}
