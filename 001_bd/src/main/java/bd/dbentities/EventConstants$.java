/*
 * Provides event type names and the sequence-variant event, consequence and prediction tables.
 * Each table is read from a JSON file in a ResourceStore and falls back to a built-in table when
 * the store has no such file; the HRD properties come back as a Scala map. readJsonArray opens a
 * resource through Outputable and parses it as a JSON array. consequences turns such an array into
 * SeqVarConsequence entries, deriving a missing display name with displayName and reading a
 * missing filterDefault as true. Results are immutable Scala lists and maps copied from Java
 * collections, and the single instance is reached through MODULE$.
 */
package bd.dbentities;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;
import scala.collection.JavaConversions;
import scala.collection.Seq;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Event type names used by queries and event counts, and the event tables the server's resources
 * define. The resource files (paths in the resource store):
 * <ul>
 * <li>{@value #SEQVAR_EVENTS_FILE}: [{"name","value","color","filterDefault"}]</li>
 * <li>{@value #SEQVAR_CONSEQUENCES_FILE} and {@value #SEQVAR_PREDICTIONS_FILE}:
 * [{"name","displayName","source"(optional),"filterDefault"}]</li>
 * <li>{@value #HRD_PARAMETERS_FILE}: a properties file of HRD settings</li>
 * </ul>
 * A table whose file is absent is the built-in one.
 */
public final class EventConstants$ {
    /**
     * The only instance, since the constructor is private; none of the methods keep state between
     * calls.
     */
    public static final EventConstants$ MODULE$ = new EventConstants$();

    public static final String SEQVAR_EVENTS_FILE = "Constants/seqvar_event_types.json";
    public static final String SEQVAR_CONSEQUENCES_FILE = "Constants/seqvar_consequences.json";
    public static final String SEQVAR_PREDICTIONS_FILE = "Constants/seqvar_predictions.json";
    public static final String HRD_PARAMETERS_FILE = "Constants/hrd_parameters.properties";

    private EventConstants$() {
    }

    /**
     * The type name methods return fixed lowercase literals and read no resources.
     */
    public String LOSS() {
        return "loss";
    }

    public String GAIN() {
        return "gain";
    }

    public String AOH() {
        return "aoh";
    }

    public String HET_UPD() {
        return "het_upd";
    }

    public String ISO_UPD() {
        return "iso_upd";
    }

    /**
     * Each entry must have name, value and color. A missing filterDefault counts as true, so only
     * an explicit false turns an event off by default.
     */
    public Seq<SeqVarEvent> getSeqVarEventTypes(ResourceStore rs) {
        Option<JsonArray> json = readJsonArray(rs, SEQVAR_EVENTS_FILE);
        if (json.isEmpty()) {
            return defaultSeqVarEvents();
        }
        List<SeqVarEvent> events = new ArrayList<>();
        for (JsonElement e : json.get()) {
            JsonObject o = e.getAsJsonObject();
            events.add(new SeqVarEvent(o.get("name").getAsString(), o.get("value").getAsInt(),
                    o.get("color").getAsString(), !o.has("filterDefault") || o.get("filterDefault").getAsBoolean()));
        }
        // Copied into an immutable Scala List, so callers cannot change the returned table.
        return JavaConversions.asScalaBuffer(events).toList();
    }

    public Seq<SeqVarConsequence> getSeqVarConsequences(ResourceStore rs) {
        Option<JsonArray> json = readJsonArray(rs, SEQVAR_CONSEQUENCES_FILE);
        return json.isEmpty() ? defaultSeqVarConsequences() : consequences(json.get());
    }

    public Seq<SeqVarConsequence> getSeqVarPredictions(ResourceStore rs) {
        Option<JsonArray> json = readJsonArray(rs, SEQVAR_PREDICTIONS_FILE);
        return json.isEmpty() ? defaultSeqVarPredictions() : consequences(json.get());
    }

    /**
     * The HRD settings (gap sizes, minimum event sizes) from the resources; empty when the
     * resources define none, which leaves every setting at its default.
     */
    public scala.collection.immutable.Map<String, String> getHrdParameters(ResourceStore rs) {
        Map<String, String> params = new LinkedHashMap<>();
        // The store answers None when the file is absent, which leaves the map empty.
        Option<?> out = rs.stream(HRD_PARAMETERS_FILE);
        if (out.isDefined()) {
            Properties props = new Properties();
            // Read through a UTF-8 reader rather than Properties' byte-stream default of
            // ISO-8859-1, so the file is decoded as UTF-8.
            try (InputStream in = ((Outputable) out.get()).toStreamable().inputStream()) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException ioe) {
                // A file that exists but cannot be read fails the call instead of quietly giving
                // an empty map.
                throw new UncheckedIOException(ioe);
            }
            // Keys arrive in stringPropertyNames order, not in the order of the file.
            for (String k : props.stringPropertyNames()) {
                params.put(k, props.getProperty(k));
            }
        }
        return toImmutable(params);
    }

    /**
     * Each value is the row's 1-based position in the table: SNV is 1, Deletion 3 and Unknown 18.
     * The last argument is true for every row, as for a file entry without filterDefault.
     */
    Seq<SeqVarEvent> defaultSeqVarEvents() {
        String[][] table = {
                {"SNV", "#1f77b4"}, {"Insertion", "#2ca02c"}, {"Deletion", "#d62728"},
                {"Inversion", "#9467bd"}, {"Indel", "#ff7f0e"}, {"Reference", "#7f7f7f"},
                {"MNV", "#8c564b"}, {"Duplication", "#e377c2"},
                {"Complex_structural_alteration", "#bcbd22"}, {"Structural_alteration", "#17becf"},
                {"Tandem_duplication", "#aec7e8"}, {"Translocation_breakend", "#ffbb78"},
                {"Mobile_element_insertion", "#98df8a"}, {"Mobile_element_deletion", "#ff9896"},
                {"Novel_sequence_insertion", "#c5b0d5"}, {"Repeat_expansion", "#c49c94"},
                {"Reference_no_call", "#c7c7c7"}, {"Unknown", "#000000"}};
        List<SeqVarEvent> events = new ArrayList<>();
        for (int i = 0; i < table.length; i++) {
            events.add(new SeqVarEvent(table[i][0], i + 1, table[i][1], true));
        }
        return JavaConversions.asScalaBuffer(events).toList();
    }

    /**
     * Built-in consequences have no source, a display name derived from the key, and true as their
     * last argument.
     */
    Seq<SeqVarConsequence> defaultSeqVarConsequences() {
        String[] names = {
                "transcript_ablation", "splice_acceptor_variant", "splice_donor_variant", "stop_gained",
                "frameshift_variant", "stop_lost", "start_lost", "transcript_amplification",
                "inframe_insertion", "inframe_deletion", "missense_variant", "protein_altering_variant",
                "splice_region_variant", "incomplete_terminal_codon_variant", "start_retained_variant",
                "stop_retained_variant", "synonymous_variant", "coding_sequence_variant",
                "mature_miRNA_variant", "5_prime_UTR_variant", "3_prime_UTR_variant",
                "5_prime_UTR_premature_start_codon_gain_variant",
                "non_coding_transcript_exon_variant", "intron_variant", "NMD_transcript_variant",
                "non_coding_transcript_variant", "upstream_gene_variant", "downstream_gene_variant",
                "TFBS_ablation", "TFBS_amplification", "TF_binding_site_variant",
                "regulatory_region_ablation", "regulatory_region_amplification", "feature_elongation",
                "regulatory_region_variant", "feature_truncation", "intergenic_variant",
                "transcript_variant", "transcript_truncation", "conservative_inframe_insertion",
                "disruptive_inframe_insertion", "conservative_inframe_deletion",
                "disruptive_inframe_deletion"};
        List<SeqVarConsequence> list = new ArrayList<>();
        for (String n : names) {
            list.add(new SeqVarConsequence(n, displayName(n), Option.empty(), true));
        }
        return JavaConversions.asScalaBuffer(list).toList();
    }

    /**
     * Each row pairs a prediction key with the tool it comes from, which is stored as the entry's
     * source.
     */
    Seq<SeqVarConsequence> defaultSeqVarPredictions() {
        String[][] table = {
                {"deleterious", "SIFT"}, {"deleterious_low_confidence", "SIFT"}, {"tolerated", "SIFT"},
                {"tolerated_low_confidence", "SIFT"}, {"probably_damaging", "PolyPhen"},
                {"possibly_damaging", "PolyPhen"}, {"benign", "PolyPhen"}, {"unknown", "PolyPhen"},
                {"MutationAssessor_high", "MutationAssessor"}, {"MutationAssessor_medium", "MutationAssessor"},
                {"MutationAssessor_low", "MutationAssessor"}, {"MutationAssessor_neutral", "MutationAssessor"},
                {"FATHMM_damaging", "FATHMM"}, {"FATHMM_tolerated", "FATHMM"},
                {"MetaSVM_damaging", "MetaSVM"}, {"MetaSVM_tolerated", "MetaSVM"},
                {"MetaLR_damaging", "MetaLR"}, {"MetaLR_tolerated", "MetaLR"}};
        List<SeqVarConsequence> list = new ArrayList<>();
        for (String[] p : table) {
            list.add(new SeqVarConsequence(p[0], displayName(p[0]), Option.apply(p[1]), true));
        }
        return JavaConversions.asScalaBuffer(list).toList();
    }

    /** "missense_variant" is shown as "Missense variant". */
    private static String displayName(String name) {
        // Underscores become spaces and only the first character is upper-cased.
        // "missense_variant" becomes "Missense variant", while "5_prime_UTR_variant" gives "5
        // prime UTR variant" because a digit has no upper case. The name must not be empty.
        String s = name.replace('_', ' ');
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Only name is required per entry; displayName and source are optional, and filterDefault
     * defaults to true.
     */
    private static Seq<SeqVarConsequence> consequences(JsonArray json) {
        List<SeqVarConsequence> list = new ArrayList<>();
        for (JsonElement e : json) {
            JsonObject o = e.getAsJsonObject();
            String name = o.get("name").getAsString();
            list.add(new SeqVarConsequence(name,
                    o.has("displayName") ? o.get("displayName").getAsString() : displayName(name),
                    o.has("source") ? Option.apply(o.get("source").getAsString()) : Option.empty(),
                    !o.has("filterDefault") || o.get("filterDefault").getAsBoolean()));
        }
        return JavaConversions.asScalaBuffer(list).toList();
    }

    /**
     * Returns None only when the resource is absent. A present file that cannot be read throws
     * UncheckedIOException, and one that is not a JSON array fails in getAsJsonArray.
     */
    private static Option<JsonArray> readJsonArray(ResourceStore rs, String path) {
        Option<?> out = rs.stream(path);
        if (out.isEmpty()) {
            return Option.empty();
        }
        // The try-with-resources closes the reader whether parsing succeeds or not.
        try (Reader r = ((Outputable) out.get()).toStreamable().reader()) {
            return Option.apply(JsonParser.parseReader(r).getAsJsonArray());
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * Adds the entries one at a time with updated; the Scala map is not promised to keep the Java
     * map's order. DomainConstants$ uses it for the sample class names as well.
     */
    static scala.collection.immutable.Map<String, String> toImmutable(Map<String, String> map) {
        scala.collection.immutable.Map<String, String> result = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, String> e : map.entrySet()) {
            result = result.updated(e.getKey(), e.getValue());
        }
        return result;
    }
}
