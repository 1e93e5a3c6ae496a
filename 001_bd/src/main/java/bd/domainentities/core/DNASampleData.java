package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tuple;
import bd.common.io.Outputable;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.core.Task;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.io.ivg.IvgDataStream$;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;
import scala.collection.JavaConversions;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DNA data of a sample: its attributes (data type, platform, build, processing status and
 * results summary, workflow stage, ...) and the data stored below it: uploaded files, probes,
 * events (calls, segments) with their notes and classifications, sequence variant, structural
 * variant, BAM and HRD data. Stored below the sample at {@link #DNA_DATA_PATH()}; the entry there
 * holds the attributes as a JSON object.
 */
public class DNASampleData {
    private final Sample sample;
    private final DataStore ds;
    private final Path path;
    /**
     * Cache of the attribute document. It stays null until the first read, and is guarded by this
     * object's lock.
     */
    private Map<String, String> attributes;
    /**
     * The parts are created lazily, one instance per DNASampleData; see seqvarData() and the
     * following getters.
     */
    private SeqVarData seqvarData;
    private SvData svData;
    private BAMData bamData;
    private HRDData hrdData;

    DNASampleData(Sample sample) {
        this.sample = sample;
        // A store rooted at the sample, so every path used here is relative to the sample's own
        // path.
        this.ds = sample.dataStore().sub(sample.path());
        this.path = Path.of(DNA_DATA_PATH());
    }

    // ------------------------------------------------------------------ names

    public static String DNA_DATA_PATH() { return "dna"; }
    public static String PROBES() { return "probes"; }
    public static String SNP_PROBES() { return "snp-probes"; }
    public static String CALLS() { return "calls"; }
    public static String SEGMENTS() { return "segments"; }
    public static String LOCKED_EXPORT() { return "locked-export"; }
    public static String OGM_BAM_FILE_EXTENSION() { return ".ogm.bam"; }
    public static String OGM_BAM_INDEX_FILE_EXTENSION() { return ".ogm.bam.bai"; }

    public static String STATUS() { return "status"; }
    public static String STATUS_MSG() { return "status_msg"; }
    public static String LOADING() { return "LOADING"; }
    public static String UNPROCESSED() { return "UNPROCESSED"; }
    public static String PENDING() { return "PENDING"; }
    public static String PROCESSED() { return "PROCESSED"; }
    public static String ERROR() { return "ERROR"; }
    public static String ONCE_PROCESSED() { return "once_processed"; }
    public static String YES() { return "yes"; }

    public static String ORG() { return "organism"; }
    public static String BUILD() { return "build"; }
    public static String DATATYPE() { return "datatype"; }
    public static String DATA_TYPE_VERSION() { return "datatype_version"; }
    public static String MANUFACTURER() { return "manufacturer"; }
    public static String PLATFORM() { return "platform"; }
    public static String PROCESSING_SETTING() { return "processing_setting"; }
    public static String ARRAY_PROC_VERSION() { return "array_proc_version"; }
    public static String QUALITY() { return "quality"; }
    public static String SNP_QUALITY() { return "snp_quality"; }
    public static String CAPTURE_BIAS() { return "capture_bias"; }
    public static String PERCENT_CNV() { return "percent_cnv"; }
    public static String PERCENT_AOH() { return "percent_aoh"; }
    public static String ESTIMATED_GENDER() { return "estimated_gender"; }
    public static String DIPLOID_REGIONS() { return "diploid_regions"; }
    public static String WF_STAGE() { return "wf_stage"; }
    public static String REF_GENOTYPE() { return "ref_genotype"; }
    public static String UPD_FATHER() { return "upd_father"; }
    public static String UPD_MOTHER() { return "upd_mother"; }
    public static String CREATED_BY() { return "created_by"; }
    public static String PROCESSED_BY() { return "processed_by"; }
    public static String CREATION_START_TIMESTAMP() { return "creation_start"; }
    public static String CREATION_END_TIMESTAMP() { return "creation_end"; }
    public static String PROC_START_TIMESTAMP() { return "proc_start"; }
    public static String PROC_END_TIMESTAMP() { return "proc_end"; }
    /** The decision tree the events were pre-classified with. */
    public static String ARRAY_DECISION_TREE() { return "array_decision_tree"; }
    /** Percentage of the probes discarded by quality filtering. */
    public static String PERCENT_DISCARDED() { return "percent_discarded"; }
    /** Whether uniparental disomy analysis has been done ("true"). */
    public static String UPD_DONE() { return "upd_done"; }
    /** The names of the uploaded source files, comma separated. */
    public static String SOURCE_FILES() { return "source_files"; }

    /** Event counts kept when calls are stored (read by {@link #cnEventCountMap()}). */
    static final String[] CN_EVENT_NAMES = {"Gain", "Amplification", "Loss", "Homozygous Loss"};
    /**
     * Attribute key of the absence-of-heterozygosity count written by storeSNPCalls.
     */
    static final String AOH_COUNT = "AOH";

    /** Columns of event tables holding text: start, end, value. */
    public static Header stringHeader() {
        return DNASampleData$.MODULE$.stringHeader();
    }

    // stored tables (below the DNA data)
    public static final String SNP_CALLS = "snp-calls";
    static final String SNP_SEGMENTS = "snp-segments";
    public static final String CN_CLASSIFICATIONS = "cn-classifications";
    public static final String SNP_CLASSIFICATIONS = "snp-classifications";
    public static final String CN_NOTES = "cn-notes";
    public static final String SNP_NOTES = "snp-notes";
    public static final String CN_AUDIT_LOGS = "cn-audit-logs";
    public static final String SNP_AUDIT_LOGS = "snp-audit-logs";
    public static final String CN_VARIANT_INTERPRETATION = "cn-variant-interpretation";
    public static final String SNP_VARIANT_INTERPRETATION = "snp-variant-interpretation";
    public static final String CN_ACMG_INTERPRETATION = "cn-acmg-interpretation";
    public static final String CN_MARKED_EVENTS = "cn-marked-events";
    public static final String SNP_MARKED_EVENTS = "snp-marked-events";
    public static final String CN_RELEVANT_GENES = "cn-relevant-genes";
    public static final String SNP_RELEVANT_GENES = "snp-relevant-genes";
    public static final String CN_PRECLASSIFICATIONS = "cn-preclassifications";
    public static final String SNP_PRECLASSIFICATIONS = "snp-preclassifications";
    public static final String CN_VCF_FILTER_TAGS = "cn-vcf-filter-tags";
    public static final String ABERRANT_CN_FRACTIONS = "aberrant-cn-fractions";
    public static final String ABERRANT_SNP_FRACTIONS = "aberrant-snp-fractions";
    public static final String MOSAIC_CALLS = "mosaic-calls";
    public static final String SNP_MOSAIC_CALLS = "snp-mosaic-calls";
    public static final String CONFIDENCE_SCORES = "confidence-scores";
    public static final String DELETED = "deleted";
    static final String FILE = "file";
    static final String NCN_SETTING = "ncn-setting";
    static final String REVIEW_PREFERENCES = "review-preferences";
    static final String CLASSIFICATION_SUMMARY = "classification-summary";
    static final String OGM_DEPTH = "ogm-depth";
    /** The stream name of read depth ivg files. */
    static final String DEPTH_STREAM = "depth";

    /** Every table {@link Sample#resetSample} removes with the events. */
    private static final String[] EVENT_TABLES = {CALLS(), SNP_CALLS, SEGMENTS(), SNP_SEGMENTS, CN_CLASSIFICATIONS,
            SNP_CLASSIFICATIONS, CN_NOTES, SNP_NOTES, CN_AUDIT_LOGS, SNP_AUDIT_LOGS, CN_VARIANT_INTERPRETATION,
            SNP_VARIANT_INTERPRETATION, CN_ACMG_INTERPRETATION, CN_MARKED_EVENTS, SNP_MARKED_EVENTS, CN_RELEVANT_GENES,
            SNP_RELEVANT_GENES, CN_PRECLASSIFICATIONS, SNP_PRECLASSIFICATIONS, CN_VCF_FILTER_TAGS,
            ABERRANT_CN_FRACTIONS, ABERRANT_SNP_FRACTIONS, MOSAIC_CALLS, SNP_MOSAIC_CALLS, CONFIDENCE_SCORES,
            DELETED, CLASSIFICATION_SUMMARY, "hrd"};

    // ------------------------------------------------------------------ store access

    /** The store rooted at the sample; DNA data paths start with {@link #DNA_DATA_PATH()}. */
    public DataStore dataStore() {
        return ds;
    }

    Path child(String key) {
        return path.child(key);
    }

    Sample sample() {
        return sample;
    }

    public boolean exists() {
        return ds.stat(path).isDefined();
    }

    /** The server's current time (epoch milliseconds). */
    public long serverTimeStamp() {
        return ds.serverTime();
    }

    // ------------------------------------------------------------------ attributes

    /** Reads the attributes from the store again. */
    public synchronized void retrieveAttributes() {
        // A missing document gives an empty map. Stored JSON nulls become null values, which the
        // getters treat as absent.
        Option<String> text = ds.getDocument(path);
        attributes = text.isDefined()
                ? BdJsonEntity.toStringMap(JsonParser.parseString(text.get()).getAsJsonObject())
                : new LinkedHashMap<>();
    }

    private synchronized Map<String, String> attrs() {
        if (attributes == null) {
            retrieveAttributes();
        }
        return attributes;
    }

    /** The attributes as last read or written. */
    public synchronized scala.collection.immutable.Map<String, String> allAttributes() {
        // Builds a new immutable map each call, so later attribute changes do not show in a result
        // already returned.
        return BdJsonEntity.toScala(attrs());
    }

    /** The attribute's value, "" if it has none. */
    public String getAttributeValue(String key) {
        return getAttributeVal(key, "");
    }

    public String getAttributeVal(String key) {
        return getAttributeValue(key);
    }

    public synchronized String getAttributeVal(String key, String dflt) {
        String v = attrs().get(key);
        // A key mapped to null counts as missing and gives dflt.
        return v == null ? dflt : v;
    }

    public void setAttribute(String key, String value) {
        Map<String, String> one = new LinkedHashMap<>();
        one.put(key, value);
        // Goes through updateAttributes, so even one value re-reads and rewrites the whole
        // attribute document.
        updateAttributes(JavaConversions.mapAsScalaMap(one));
    }

    /** Sets the given attributes (others stay), reading the stored ones first. */
    public synchronized void updateAttributes(scala.collection.Map<String, String> values) {
        // The stored attributes are re-read first so values written elsewhere since the last read
        // are kept. The lock only orders callers on this object, not other writers of the store.
        retrieveAttributes();
        // The sample entry is created if absent before its DNA attributes are written.
        sample.createIfAbsent();
        attributes.putAll(JavaConversions.mapAsJavaMap(values));
        // Rewrites the full document. Keys are never removed here; a removed value must be set to
        // "".
        ds.putDocument(path, BdJsonEntity.fromStringMap(attributes).toString());
    }

    private long timestamp(String key) {
        String v = getAttributeValue(key);
        // An unset timestamp reads as 0. A non-numeric value throws NumberFormatException.
        return v.isEmpty() ? 0L : Long.parseLong(v);
    }

    private static String timeText(long t) {
        // 0 shows as "". Other times use the JVM's default locale and time zone.
        return t == 0L ? "" : DateFormat.getDateTimeInstance().format(new Date(t));
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Creates the DNA data of a new sample (and the sample itself) as loading, created by user;
     * throws PathExistsException if the sample already has DNA data.
     */
    public void create(String dataType, String manufacturer, String platform, String organism, String build, String user) {
        // The sample is ensured first. The DNA entry is then written only if absent, otherwise the
        // put throws and the cached attributes are left unchanged.
        sample.createIfAbsent();
        Map<String, String> a = new LinkedHashMap<>();
        a.put(DATATYPE(), dataType);
        a.put(MANUFACTURER(), manufacturer);
        a.put(PLATFORM(), platform);
        a.put(ORG(), organism);
        a.put(BUILD(), build);
        a.put(CREATED_BY(), user);
        a.put(STATUS(), LOADING());
        // Timestamps come from the store server's clock, not the local one.
        a.put(CREATION_START_TIMESTAMP(), Long.toString(serverTimeStamp()));
        ds.putDocumentIfAbsent(path, BdJsonEntity.fromStringMap(a).toString());
        synchronized (this) {
            // The cache is set to exactly what was written, so no re-read is needed.
            attributes = a;
        }
    }

    /** Ends the upload: the data is complete and waits for processing. */
    public void markCreationCompleted() {
        Map<String, String> a = new LinkedHashMap<>();
        a.put(CREATION_END_TIMESTAMP(), Long.toString(serverTimeStamp()));
        // Only LOADING moves to UNPROCESSED. Any later status stays, while the end timestamp is
        // always updated.
        if (isLoading()) {
            a.put(STATUS(), UNPROCESSED());
        }
        updateAttributes(JavaConversions.mapAsScalaMap(a));
    }

    public String createdBy() {
        return getAttributeValue(CREATED_BY());
    }

    public long creationStartTimestamp() {
        return timestamp(CREATION_START_TIMESTAMP());
    }

    public long creationEndTimestamp() {
        return timestamp(CREATION_END_TIMESTAMP());
    }

    public long getCreationStartTime() {
        return creationStartTimestamp();
    }

    public String creationStartTime() {
        return timeText(creationStartTimestamp());
    }

    public String creationEndTime() {
        return timeText(creationEndTimestamp());
    }

    public long getProcStartTimestamp() {
        return timestamp(PROC_START_TIMESTAMP());
    }

    public long getProcEndTimestamp() {
        return timestamp(PROC_END_TIMESTAMP());
    }

    public String getProcStartTime() {
        return timeText(getProcStartTimestamp());
    }

    public String getProcEndTime() {
        return timeText(getProcEndTimestamp());
    }

    public String getProcessedBy() {
        return getAttributeValue(PROCESSED_BY());
    }

    public String getOrganism() {
        return getAttributeValue(ORG());
    }

    public String getBuild() {
        return getAttributeValue(BUILD());
    }

    // ------------------------------------------------------------------ status

    public boolean isLoading() {
        return LOADING().equals(getAttributeValue(STATUS()));
    }

    public boolean isPending() {
        return PENDING().equals(getAttributeValue(STATUS()));
    }

    public boolean isProcessed() {
        return PROCESSED().equals(getAttributeValue(STATUS()));
    }

    /** Whether the copy number data (if any) has processing results. */
    public boolean isArrayProcessed() {
        // Needs PROCESSED status, a data type, and at least one of stored calls or probes.
        return hasArrayData() && isProcessed() && (hasCNCalls() || hasProbes());
    }

    public boolean isUpdDone() {
        return Boolean.parseBoolean(getAttributeValue(UPD_DONE()));
    }

    public String getWorkflowStage() {
        return getAttributeValue(WF_STAGE());
    }

    public void setWorkflowStage(String stage) {
        setAttribute(WF_STAGE(), stage);
    }

    /** Whether the review has not started (no stage yet, or "not reviewed"). */
    public boolean wfNotReviewed() {
        String stage = getWorkflowStage();
        // An empty stage, meaning none set, counts as not reviewed.
        return stage.isEmpty() || WorkflowStage.NOT_REVIEWED().equals(stage);
    }

    public String getProcessingSettingName() {
        return getAttributeValue(PROCESSING_SETTING());
    }

    public String getArrayDecisionTreeName() {
        return getAttributeValue(ARRAY_DECISION_TREE());
    }

    public String getDiploidRegions() {
        return getAttributeValue(DIPLOID_REGIONS());
    }

    public void setDiploidRegions(String regions) {
        setAttribute(DIPLOID_REGIONS(), regions);
    }

    public float percentDiscarded() {
        // An unset value reads as 0. A non-numeric value throws NumberFormatException.
        return Float.parseFloat(getAttributeVal(PERCENT_DISCARDED(), "0"));
    }

    /** Numbers of copy number events by kind (Gain, Amplification, Loss, Homozygous Loss). */
    public Map<String, String> cnEventCountMap() {
        Map<String, String> counts = new LinkedHashMap<>();
        for (String n : CN_EVENT_NAMES) {
            // Counts not stored yet read as "0". Values are returned as the stored strings.
            counts.put(n, getAttributeVal(n, "0"));
        }
        return counts;
    }

    // ------------------------------------------------------------------ what is stored

    /** Whether the sample has copy number (array) data: probes or source files of a CN data type. */
    public boolean hasArrayData() {
        // True whenever the datatype attribute is non-empty; nothing stored below the data is
        // checked.
        return !getAttributeValue(DATATYPE()).isEmpty();
    }

    public boolean hasDataAtPath(String key) {
        return ds.exists(child(key));
    }

    public boolean hasProbes() {
        return hasDataAtPath(PROBES());
    }

    public boolean hasSNPProbes() {
        return hasDataAtPath(SNP_PROBES());
    }

    public boolean hasCNCalls() {
        return hasDataAtPath(CALLS());
    }

    public boolean hasSNPCalls() {
        return hasDataAtPath(SNP_CALLS);
    }

    public boolean hasSvData() {
        return svData().exists();
    }

    public boolean hasLockedExport() {
        return hasDataAtPath(LOCKED_EXPORT());
    }

    /** The stored entry at key below the DNA data (an export, a setting file, ...). */
    public Option<Outputable> stream(String key) {
        return ds.stream(child(key));
    }

    /** The size in bytes of the probes stored under key, 0 if none. */
    public long probesStreamSize(String key) {
        Option<DataStore.Entry> e = ds.stat(child(key));
        // 0 when nothing is stored at key.
        return e.isDefined() ? e.get().size() : 0L;
    }

    /**
     * The stored probes of key ({@link #PROBES()} or {@link #SNP_PROBES()}: an ivg file whose
     * stream has the key's name) from the given chromosome and position on, if any are stored.
     */
    public Option<IvgDataStream> probesStream(String key, int chromosome, int position) {
        // The stream inside the ivg file must have the key's own name. Nothing is read when the
        // key is absent.
        return hasDataAtPath(key)
                ? Option.apply(IvgDataStream$.MODULE$.readFrom(ds, child(key), key, chromosome, position))
                : Option.empty();
    }

    /** All stored probes of key, if any are stored. */
    public Option<IvgDataStream> allProbesStream(String key) {
        return hasDataAtPath(key) ? Option.apply(IvgDataStream$.MODULE$.readAll(ds, child(key), key)) : Option.empty();
    }

    /**
     * The read depth of an optical genome mapping sample (ivg file at {@value #OGM_DEPTH}, stream
     * {@value #DEPTH_STREAM}).
     */
    public IvgDataStream ogmDepthStream() {
        return IvgDataStream$.MODULE$.readAll(ds, child(OGM_DEPTH), DEPTH_STREAM);
    }

    /** Stores the probes of key (an ivg file whose stream has the key's name). */
    public void storeProbes(String key, File probes) {
        ds.putFile(child(key), probes);
    }

    public void storeNCNSetting(File settings) {
        ds.putFile(child(NCN_SETTING), settings);
    }

    public void storeLockedExport(File export) {
        ds.putFile(child(LOCKED_EXPORT()), export);
    }

    // ------------------------------------------------------------------ uploaded files

    private Path filePath(String name) {
        return child(FILE).child(name);
    }

    /** Stores an uploaded file under its name. */
    public void storeFile(String name, File file) {
        ds.putFile(filePath(name), file);
        // The file is stored again under its name, but a name already listed is not added twice to
        // SOURCE_FILES.
        List<String> names = new ArrayList<>(java.util.Arrays.asList(getSourceFileNames()));
        if (!names.contains(name)) {
            names.add(name);
            setAttribute(SOURCE_FILES(), String.join(",", names));
        }
    }

    /** The uploaded file; throws if there is none of that name. */
    public Outputable streamFile(String name) {
        Option<Outputable> out = ds.stream(filePath(name));
        if (out.isEmpty()) {
            throw new legacy.bd.util.CompletionException("File " + name + " of sample " + sample.name() + " not found");
        }
        return out.get();
    }

    /** The names of the stored files. */
    public String[] listFilenames() {
        return ds.list(child(FILE)).toArray(new String[0]);
    }

    /** The names the uploaded source files had. */
    public String[] getSourceFileNames() {
        String v = getAttributeValue(SOURCE_FILES());
        // Needed because "".split(",") gives one empty name rather than none.
        return v.isEmpty() ? new String[0] : v.split(",");
    }

    public int fileCount(String extension) {
        int n = 0;
        for (String f : listFilenames()) {
            if (f.endsWith(extension)) {
                n++;
            }
        }
        return n;
    }

    public Option<String> getFileNameWithExtension(String extension) {
        for (String f : listFilenames()) {
            // The first match in listing order wins.
            if (f.endsWith(extension)) {
                return Option.apply(f);
            }
        }
        return Option.empty();
    }

    // ------------------------------------------------------------------ events

    private Option<GenomeData> table(String key) {
        return GenomeDataIO.retrieve(ds, child(key));
    }

    private void storeTable(String key, GenomeData data) {
        GenomeDataIO.store(ds, child(key), data);
    }

    /**
     * Stores the copy number calls and counts them: events by kind and the percentage of the
     * genome (autosomeSize bases) they cover.
     */
    public void storeCalls(GenomeData calls, double autosomeSize) {
        storeTable(CALLS(), calls);
        int[] counts = new int[CN_EVENT_NAMES.length];
        double covered = 0;
        for (Tuple t : GenomeDataIO.rows(calls)) {
            // Columns 0 and 1 are start and end; column 2 holds the copy number value.
            int value = ((Number) t.apply(2)).intValue();
            // The kind indexes CN_EVENT_NAMES. For example, 3 gives Amplification, 1 Gain, -1 Loss
            // and -3 Homozygous Loss. 0 gives -1 and is not counted.
            int kind = value >= 2 ? 1 : value == 1 ? 0 : value == -1 ? 2 : value <= -2 ? 3 : -1;
            if (kind >= 0) {
                counts[kind]++;
                // Only counted events add to the coverage.
                covered += length(t);
            }
        }
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 0; i < counts.length; i++) {
            a.put(CN_EVENT_NAMES[i], Integer.toString(counts[i]));
        }
        // For example, 30,000,000 covered bases over an autosomeSize of 3,000,000,000 stores
        // "1.0". An autosomeSize of 0 stores "Infinity" or "NaN".
        a.put(PERCENT_CNV(), Float.toString((float) (100.0 * covered / autosomeSize)));
        updateAttributes(JavaConversions.mapAsScalaMap(a));
    }

    /**
     * Stores the zygosity calls and counts the absence-of-heterozygosity events (value 1) and the
     * percentage of the genome they cover.
     */
    public void storeSNPCalls(GenomeData snpCalls, GenomeData cnCalls, double autosomeSize) {
        storeTable(SNP_CALLS, snpCalls);
        int aoh = 0;
        double covered = 0;
        for (Tuple t : GenomeDataIO.rows(snpCalls)) {
            // Only value 1 counts as absence of heterozygosity; other values add neither count nor
            // coverage.
            if (((Number) t.apply(2)).intValue() == 1) {
                aoh++;
                covered += length(t);
            }
        }
        Map<String, String> a = new LinkedHashMap<>();
        a.put(AOH_COUNT, Integer.toString(aoh));
        a.put(PERCENT_AOH(), Float.toString((float) (100.0 * covered / autosomeSize)));
        updateAttributes(JavaConversions.mapAsScalaMap(a));
    }

    private static double length(Tuple t) {
        // Inclusive of both ends: start 100, end 199 gives 100 bases.
        return ((Number) t.apply(1)).doubleValue() - ((Number) t.apply(0)).doubleValue() + 1;
    }

    public void storeSegments(GenomeData segments) {
        storeTable(SEGMENTS(), segments);
    }

    public void storeSNPSegments(GenomeData segments) {
        storeTable(SNP_SEGMENTS, segments);
    }

    public void storeCNClassifications(GenomeData classifications) {
        storeTable(CN_CLASSIFICATIONS, classifications);
        // The summary is recomputed from the table just stored, so the two stay consistent.
        storeSummary("cn", classifications);
    }

    public void storeSNPClassifications(GenomeData classifications) {
        storeTable(SNP_CLASSIFICATIONS, classifications);
        storeSummary("snp", classifications);
    }

    public void storeCNNotes(GenomeData notes) {
        storeTable(CN_NOTES, notes);
    }

    public void storeSNPNotes(GenomeData notes) {
        storeTable(SNP_NOTES, notes);
    }

    /** Stores one of the event tables (audit logs, interpretations, marks, ...) read by the getters below. */
    public void storeEventTable(String key, GenomeData data) {
        storeTable(key, data);
    }

    /** Stores the events removed by review of one kind (one of {@link #CALLS()}, "cn-notes", ...). */
    public void storeDeleted(String key, GenomeData data) {
        // Stored as "deleted-<key>", the name the deleted getters and resetArray use.
        storeTable(DELETED + "-" + key, data);
    }

    public Option<GenomeData> calls() { return table(CALLS()); }
    public Option<GenomeData> snpCall() { return table(SNP_CALLS); }
    public Option<GenomeData> segments() { return table(SEGMENTS()); }
    public Option<GenomeData> snpSegments() { return table(SNP_SEGMENTS); }
    public Option<GenomeData> cnClassifications() { return table(CN_CLASSIFICATIONS); }
    public Option<GenomeData> snpClassifications() { return table(SNP_CLASSIFICATIONS); }
    public Option<GenomeData> cnNotes() { return table(CN_NOTES); }
    public Option<GenomeData> snpNotes() { return table(SNP_NOTES); }
    public Option<GenomeData> cnAuditLogs() { return table(CN_AUDIT_LOGS); }
    public Option<GenomeData> snpAuditLogs() { return table(SNP_AUDIT_LOGS); }
    public Option<GenomeData> cnVariantInterpretation() { return table(CN_VARIANT_INTERPRETATION); }
    public Option<GenomeData> snpVariantInterpretation() { return table(SNP_VARIANT_INTERPRETATION); }
    public Option<GenomeData> cnAcmgInterpretation() { return table(CN_ACMG_INTERPRETATION); }
    public Option<GenomeData> cnMarkedEvents() { return table(CN_MARKED_EVENTS); }
    public Option<GenomeData> snpMarkedEvents() { return table(SNP_MARKED_EVENTS); }
    public Option<GenomeData> cnRelevantGenes() { return table(CN_RELEVANT_GENES); }
    public Option<GenomeData> snpRelevantGenes() { return table(SNP_RELEVANT_GENES); }
    public Option<GenomeData> cnPreclassifications() { return table(CN_PRECLASSIFICATIONS); }
    public Option<GenomeData> snpPreclassifications() { return table(SNP_PRECLASSIFICATIONS); }
    public Option<GenomeData> cnVcfFilterTags() { return table(CN_VCF_FILTER_TAGS); }
    public Option<GenomeData> aberrantCnFractions() { return table(ABERRANT_CN_FRACTIONS); }
    public Option<GenomeData> aberrantSnpFractions() { return table(ABERRANT_SNP_FRACTIONS); }
    public Option<GenomeData> mosaicCalls() { return table(MOSAIC_CALLS); }
    public Option<GenomeData> snpMosaicCalls() { return table(SNP_MOSAIC_CALLS); }
    public Option<GenomeData> confidenceScores() { return table(CONFIDENCE_SCORES); }
    public Option<GenomeData> deletedCNCalls() { return table(DELETED + "-" + CALLS()); }
    public Option<GenomeData> deletedSNPCalls() { return table(DELETED + "-" + SNP_CALLS); }
    public Option<GenomeData> deletedCNNotes() { return table(DELETED + "-" + CN_NOTES); }
    public Option<GenomeData> deletedSNPNotes() { return table(DELETED + "-" + SNP_NOTES); }
    public Option<GenomeData> deletedCNAuditLogs() { return table(DELETED + "-" + CN_AUDIT_LOGS); }
    public Option<GenomeData> deletedSNPAuditLogs() { return table(DELETED + "-" + SNP_AUDIT_LOGS); }
    public Option<GenomeData> deletedCNVariantInterp() { return table(DELETED + "-" + CN_VARIANT_INTERPRETATION); }
    public Option<GenomeData> deletedSNPVariantInterp() { return table(DELETED + "-" + SNP_VARIANT_INTERPRETATION); }

    // ------------------------------------------------------------------ classification summaries

    /**
     * Counts the events of each classification (value column) and keeps the counts; unclassified
     * events count under {@link EventClassificationSummary$#UNCLASSIFIED()}.
     */
    private void storeSummary(String kind, GenomeData classifications) {
        JsonObject counts = new JsonObject();
        for (Tuple t : GenomeDataIO.rows(classifications)) {
            // The last column holds the classification. A null value is counted as unclassified.
            Object v = t.apply(t.length() - 1);
            String c = v == null ? EventClassificationSummary$.MODULE$.UNCLASSIFIED() : v.toString();
            // For example, three "VUS" rows and one null row give {"VUS":3, unclassified:1}.
            counts.addProperty(c, (counts.has(c) ? counts.get(c).getAsInt() : 0) + 1);
        }
        // Replaces the previous summary of this kind instead of adding to it.
        ds.putDocument(child(CLASSIFICATION_SUMMARY).child(kind), counts.toString());
    }

    static Map<String, Object> readSummary(DataStore ds, Path p) {
        Map<String, Object> m = new LinkedHashMap<>();
        Option<String> text = ds.getDocument(p);
        if (text.isDefined()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text.get()).getAsJsonObject().entrySet()) {
                // Each value must be a JSON number. A missing summary gives an empty map.
                m.put(e.getKey(), e.getValue().getAsInt());
            }
        }
        return m;
    }

    public Map<String, Object> cnClassificationSummary() {
        return readSummary(ds, child(CLASSIFICATION_SUMMARY).child("cn"));
    }

    public Map<String, Object> snpClassificationSummary() {
        return readSummary(ds, child(CLASSIFICATION_SUMMARY).child("snp"));
    }

    // ------------------------------------------------------------------ review preferences

    /** The sample's review preferences for all users. */
    public void storeReviewPreferences(scala.collection.Map<String, String> prefs) {
        // Replaces every stored preference. Keys left out of prefs are lost.
        ds.putDocument(child(REVIEW_PREFERENCES),
                BdJsonEntity.fromStringMap(JavaConversions.mapAsJavaMap(prefs)).toString());
    }

    public scala.collection.immutable.Map<String, String> retrieveReviewPreferences() {
        Option<String> text = ds.getDocument(child(REVIEW_PREFERENCES));
        return BdJsonEntity.toScala(text.isDefined()
                ? BdJsonEntity.toStringMap(JsonParser.parseString(text.get()).getAsJsonObject())
                : new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ parts

    public synchronized SeqVarData seqvarData() {
        // Created under the lock, so concurrent callers share one instance.
        if (seqvarData == null) {
            seqvarData = new SeqVarData(this);
        }
        return seqvarData;
    }

    public synchronized SvData svData() {
        if (svData == null) {
            svData = new SvData(this);
        }
        return svData;
    }

    public synchronized BAMData bamData() {
        if (bamData == null) {
            bamData = new BAMData(this);
        }
        return bamData;
    }

    public synchronized HRDData hrdData() {
        if (hrdData == null) {
            hrdData = new HRDData(this);
        }
        return hrdData;
    }

    // ------------------------------------------------------------------ reset and processing

    /** Removes probes and/or events (with everything recorded about them); the data is unprocessed again. */
    void resetArray(boolean probes, boolean events) {
        if (probes) {
            // Both probe kinds are removed together.
            ds.delete(child(PROBES()));
            ds.delete(child(SNP_PROBES()));
        }
        if (events) {
            for (String t : EVENT_TABLES) {
                ds.delete(child(t));
                // The "deleted-" copy of each table goes with it, so no reviewed removals outlive
                // a reset.
                ds.delete(child(DELETED + "-" + t));
            }
            Map<String, String> a = new LinkedHashMap<>();
            for (String n : CN_EVENT_NAMES) {
                a.put(n, "0");
            }
            a.put(AOH_COUNT, "0");
            // Percentages are reset to -1 while counts are reset to 0, so a reset percentage
            // differs from a computed 0.
            a.put(PERCENT_CNV(), "-1");
            a.put(PERCENT_AOH(), "-1");
            a.put(ARRAY_DECISION_TREE(), "");
            a.put(UPD_DONE(), "false");
            updateAttributes(JavaConversions.mapAsScalaMap(a));
        }
        // The status is reset only when something was removed, and never during an upload, which
        // keeps LOADING.
        if ((probes || events) && !isLoading()) {
            Map<String, String> a = new LinkedHashMap<>();
            a.put(STATUS(), UNPROCESSED());
            // Clears the message a previous status may have left.
            a.put(STATUS_MSG(), "");
            updateAttributes(JavaConversions.mapAsScalaMap(a));
        }
    }

    /**
     * Asks the server to process the samples of project on behalf of owner; returns a message for
     * each sample it refused.
     */
    public static List<String> process(Project project, String owner, List<Sample> samples) {
        return process(project, owner, samples, Task.PROCESS());
    }

    public static List<String> process(Project project, String owner, List<Sample> samples, String taskType) {
        List<String> names = new ArrayList<>();
        for (Sample s : samples) {
            // Only the sample names are sent; the server resolves them within the project.
            names.add(s.name());
        }
        // The returned list holds the server's messages for the samples it refused.
        return NexusUser.user().queryClient().submitProcessing(project.name(), owner, names, taskType);
    }
}
