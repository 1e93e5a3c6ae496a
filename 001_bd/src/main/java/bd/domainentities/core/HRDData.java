package bd.domainentities.core;

import bd.collections.genome.GenomeData;
import bd.dbentities.core.Path;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import scala.Option;
import scala.collection.JavaConversions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sample's homologous recombination deficiency (genomic scar) results: the LOH and TAI regions
 * and the LST breakpoints with their scores, the percentage of the genome with LOH, and the HRD
 * settings they were computed with. Scores are NaN when not computed. Stored below the DNA data
 * at "hrd": the entry holds {"percentGLOH", "lohScore", "taiScore", "lstScore", "parameters"},
 * the tables are at "hrd:loh", "hrd:tai" and "hrd:lst".
 */
public class HRDData {
    private static final String HRD = "hrd";

    private final DNASampleData dna;

    HRDData(DNASampleData dna) {
        this.dna = dna;
    }

    /** Scored regions (LOH or TAI): per chromosome rows of start, end, value. */
    public static class RegionsData {
        private final double score;
        private final GenomeData calls;

        public RegionsData(double score, GenomeData calls) {
            this.score = score;
            this.calls = calls;
        }

        public double score() {
            return score;
        }

        public GenomeData calls() {
            return calls;
        }
    }

    /** Scored breakpoints (LST): per chromosome rows of one position. */
    public static class BreakpointsData {
        private final double score;
        private final GenomeData breakpoints;

        public BreakpointsData(double score, GenomeData breakpoints) {
            this.score = score;
            this.breakpoints = breakpoints;
        }

        public double score() {
            return score;
        }

        public GenomeData breakpoints() {
            return breakpoints;
        }
    }

    private Path path() {
        return dna.child(HRD);
    }

    private JsonObject doc() {
        Option<String> text = dna.dataStore().getDocument(path());
        // No stored entry reads as an empty object: every score is NaN.
        return text.isDefined() ? JsonParser.parseString(text.get()).getAsJsonObject() : new JsonObject();
    }

    private double number(String key) {
        // Re-reads and re-parses the stored entry on every call; nothing is cached.
        JsonObject o = doc();
        // A missing or JSON-null value reads as NaN.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : Double.NaN;
    }

    private GenomeData table(String key) {
        Option<GenomeData> gd = GenomeDataIO.retrieve(dna.dataStore(), path().child(key));
        // A missing table reads as empty data, the same as a stored table with no rows.
        return gd.isDefined() ? gd.get() : GenomeData.empty();
    }

    public double percentGLOH() {
        return number("percentGLOH");
    }

    public RegionsData lohData() {
        return new RegionsData(number("lohScore"), table("loh"));
    }

    public RegionsData taiData() {
        return new RegionsData(number("taiScore"), table("tai"));
    }

    public BreakpointsData lstData() {
        return new BreakpointsData(number("lstScore"), table("lst"));
    }

    /** The HRD settings the results were computed with; empty for the defaults. */
    public scala.collection.immutable.Map<String, String> parameters() {
        return BdJsonEntity.toScala(BdJsonEntity.toStringMap(doc().getAsJsonObject("parameters")));
    }

    /** Stores the results computed with the given settings. */
    public void store(scala.collection.Map<String, String> parameters, double percentGLOH,
                      RegionsData loh, RegionsData tai, BreakpointsData lst) {
        // The tables are written first and the entry with the scores last. If a table write fails,
        // the previous entry stays in place.
        GenomeDataIO.store(dna.dataStore(), path().child("loh"), loh.calls());
        GenomeDataIO.store(dna.dataStore(), path().child("tai"), tai.calls());
        GenomeDataIO.store(dna.dataStore(), path().child("lst"), lst.breakpoints());
        JsonObject o = new JsonObject();
        o.addProperty("percentGLOH", percentGLOH);
        o.addProperty("lohScore", loh.score());
        o.addProperty("taiScore", tai.score());
        o.addProperty("lstScore", lst.score());
        // Copied into an insertion-ordered map, so the parameters are written in the order the
        // given map iterates.
        Map<String, String> p = new LinkedHashMap<>(JavaConversions.mapAsJavaMap(parameters));
        o.add("parameters", BdJsonEntity.fromStringMap(p));
        dna.dataStore().putDocument(path(), o.toString());
    }
}
