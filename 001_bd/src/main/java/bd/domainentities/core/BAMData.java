package bd.domainentities.core;

import bd.dbentities.core.Path;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.dbentities.io.ivg.IvgDataStream$;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;

import java.util.Map;

/**
 * The BAM file of a sequenced sample: where the BAM is (it is referenced, not copied), the read
 * statistics of its processing (keys {@link #TOTAL_READS()}, ...), whether it was processed with
 * the alternate (capture bias) method, and the read depth computed from it.
 * Stored below the DNA data at "bam": the entry holds {"uri", "alternateProcessing", "stats"};
 * the read depth genome is at "bam:read-depth".
 */
public class BAMData {
    private static final String BAM = "bam";
    private static final String READ_DEPTH = "read-depth";

    private final DNASampleData dna;
    /**
     * null means nothing has been set since the last save, so reads go to the store. An empty
     * Option means "no BAM file" and is stored by removing "uri".
     */
    private Option<DbURI> fileDbURI;

    BAMData(DNASampleData dna) {
        this.dna = dna;
    }

    public static String TOTAL_READS() { return "total_reads"; }
    public static String UNMAPPED_READS() { return "unmapped_reads"; }
    public static String DUPLICATE_READS() { return "duplicate_reads"; }
    public static String SECONDARY_READS() { return "secondary_reads"; }
    public static String INVALID_READS() { return "invalid_reads"; }
    public static String USABLE_READS() { return "usable_reads"; }
    public static String CN_READS() { return "cn_reads"; }
    public static String BAF_READS() { return "baf_reads"; }
    public static String DEPTH_READS() { return "depth_reads"; }
    public static String QC_MAPQ_LT_30() { return "qc_mapq_lt_30"; }
    public static String QC_MAPQ_TOTAL() { return "qc_mapq_total"; }
    public static String QC_BASEQ_LT_30() { return "qc_baseq_lt_30"; }
    public static String QC_BASEQ_TOTAL() { return "qc_baseq_total"; }

    private Path path() {
        return dna.child(BAM);
    }

    private JsonObject doc() {
        Option<String> text = dna.dataStore().getDocument(path());
        // A missing document reads as an empty object, so every key reads as absent.
        return text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
    }

    private void update(String key, com.google.gson.JsonElement value) {
        // Reading, changing and writing back the whole document keeps the keys it does not touch.
        JsonObject o = doc();
        o.add(key, value);
        dna.dataStore().putDocument(path(), o.toString());
    }

    /** Where the sample's BAM file is, if it has one (as stored, unless set since). */
    public synchronized Option<DbURI> fileDbURI() {
        // The stored value is not kept in the field, so every call rereads the document until a
        // value is set.
        if (fileDbURI == null) {
            JsonObject o = doc();
            return Option.apply(o.has("uri") ? DbURI.parse(o.get("uri").getAsString()) : null);
        }
        return fileDbURI;
    }

    public synchronized void fileDbURI_$eq(Option<DbURI> uri) {
        this.fileDbURI = uri;
    }

    /** Stores {@link #fileDbURI()}. */
    public synchronized void saveBamFileURI() {
        JsonObject o = doc();
        // This takes the pending value if one was set, otherwise the stored one, which is then
        // written back unchanged.
        Option<DbURI> uri = fileDbURI();
        if (uri.isDefined()) {
            o.addProperty("uri", uri.get().toString());
        } else {
            o.remove("uri");
        }
        dna.dataStore().putDocument(path(), o.toString());
        // Clearing the field makes later reads come from the store again.
        fileDbURI = null;
    }

    /** The read statistics of the BAM processing; empty before processing. */
    public scala.collection.immutable.Map<String, String> processingStats() {
        JsonObject stats = doc().getAsJsonObject("stats");
        return BdJsonEntity.toScala(BdJsonEntity.toStringMap(stats));
    }

    /** Whether the sample is (to be) processed with the alternate, capture-bias corrected method. */
    public boolean alternateProcessing() {
        JsonObject o = doc();
        // A document without the key means the normal method.
        return o.has("alternateProcessing") && o.get("alternateProcessing").getAsBoolean();
    }

    public void saveAlternateProcessing(boolean alternate) {
        update("alternateProcessing", new com.google.gson.JsonPrimitive(alternate));
    }

    public boolean hasBAMReadDepth() {
        return dna.dataStore().stat(path().child(READ_DEPTH)).isDefined();
    }

    /** The read depth computed from the BAM (ivg file, stream "depth"). */
    public IvgDataStream allReadDepth() {
        return IvgDataStream$.MODULE$.readAll(dna.dataStore(), path().child(READ_DEPTH), DNASampleData.DEPTH_STREAM);
    }

}
