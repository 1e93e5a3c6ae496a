package bd.dbentities.io.iae.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * gnomAD allele frequencies and counts of the variant's alternate allele ("gnomad" for genomes,
 * "gnomadExome" for exomes). The JSON object is flat, one number per field named population +
 * optional sex + statistic: "allAf", "afrAc", "nfeAn", "asjHc", "afrMaleAf", "allFemaleAc", ...
 * (Af allele frequency as a fraction, Ac allele count, An allele number, Hc homozygote count),
 * next to "coverage" and "failedFilter".
 */
@JsonAdapter(IAEGnomAD.Adapter.class)
public class IAEGnomAD {

    /**
     * Goes between population key and statistic: "nfe" + "Female" + "Ac" gives "nfeFemaleAc".
     */
    private static final String MALE = "Male";
    private static final String FEMALE = "Female";

    private Integer coverage;
    private Boolean failedFilter;
    /**
     * Every numeric member except a numeric coverage, keyed by its JSON name. Counts are held as
     * doubles too. Insertion order keeps the read order when writing back.
     */
    private final Map<String, Double> values = new LinkedHashMap<>();

    /** The population's allele frequency (fraction), null when not known. */
    public Double getFrequencyField(IAEGnomADFreqField field) {
        // AFR looks up "afrAf"; the Ac, An and Hc members are not consulted.
        return values.get(field.key() + "Af");
    }

    /** The known allele frequencies by population; empty when there are none. */
    public EnumMap<IAEGnomADFreqField, Double> getGnomadFrequencies() {
        return Frequencies.known(IAEGnomADFreqField.class, this::getFrequencyField);
    }

    /**
     * The counts of every population that has a frequency, for all its samples and split by
     * sex. Values the annotation lacks are null in the counts.
     */
    public EnumMap<IAEGnomADFreqField, GenderedCounts> getGenderedCounts() {
        EnumMap<IAEGnomADFreqField, GenderedCounts> result = new EnumMap<>(IAEGnomADFreqField.class);
        // Only populations with a frequency get counts. One with Ac or An members but no Af is
        // left out.
        for (IAEGnomADFreqField f : getGnomadFrequencies().keySet()) {
            // A population with no male or female members still gets Counts objects for them, with
            // every value null.
            result.put(f, new GenderedCounts(counts(f.key()), counts(f.key() + MALE), counts(f.key() + FEMALE)));
        }
        return result;
    }

    private Counts counts(String prefix) {
        return new Counts(values.get(prefix + "Af"), toInteger(values.get(prefix + "Ac")),
                toInteger(values.get(prefix + "An")), toInteger(values.get(prefix + "Hc")));
    }

    private static Integer toInteger(Double d) {
        // Counts stored as doubles are rounded back: 12.0 gives 12.
        return d == null ? null : (int) Math.round(d);
    }

    /** Frequency and counts of one population or population and sex. */
    public static class Counts {
        private final Double af;
        private final Integer ac;
        private final Integer an;
        private final Integer hc;

        public Counts(Double af, Integer ac, Integer an, Integer hc) {
            this.af = af;
            this.ac = ac;
            this.an = an;
            this.hc = hc;
        }

        /** Allele frequency in percent. */
        public Double getAfPct() {
            // Stored as a fraction: 0.0123 gives 1.23.
            return af == null ? null : af * 100.0;
        }

        /** Allele count. */
        public Integer getAc() {
            return ac;
        }

        /** Allele number (alleles genotyped). */
        public Integer getAn() {
            return an;
        }

        /** Homozygote count. */
        public Integer getHc() {
            return hc;
        }
    }

    /** The counts of a population for all its samples, its males and its females. */
    public static class GenderedCounts {
        private final Counts all;
        private final Counts male;
        private final Counts female;

        public GenderedCounts(Counts all, Counts male, Counts female) {
            this.all = all;
            this.male = male;
            this.female = female;
        }

        public Counts getAll() {
            return all;
        }

        public Counts getMale() {
            return male;
        }

        public Counts getFemale() {
            return female;
        }
    }

    /** Reads and writes the flat JSON object. */
    public static class Adapter extends TypeAdapter<IAEGnomAD> {

        @Override
        public void write(JsonWriter out, IAEGnomAD g) throws IOException {
            if (g == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            // Absent members are left out of the output, not written as null.
            if (g.coverage != null) {
                out.name("coverage").value(g.coverage);
            }
            if (g.failedFilter != null) {
                out.name("failedFilter").value(g.failedFilter);
            }
            for (Map.Entry<String, Double> e : g.values.entrySet()) {
                // Never null, because the reader stores only numbers.
                double v = e.getValue();
                // Whole counts are written without a fraction (12, not 12.0). Frequencies keep
                // decimal form even when whole, such as an Af of 0 or 1.
                if (v == Math.rint(v) && !e.getKey().endsWith("Af")) {
                    out.name(e.getKey()).value((long) v);
                } else {
                    out.name(e.getKey()).value(v);
                }
            }
            out.endObject();
        }

        @Override
        public IAEGnomAD read(JsonReader in) throws IOException {
            // A JSON null gives no object; IAEVariant's getters replace it with an empty one.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            IAEGnomAD g = new IAEGnomAD();
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                JsonToken token = in.peek();
                // Coverage is kept only as a number and failedFilter only as a boolean. Any other
                // numeric member, including a numeric failedFilter, goes to values. Strings,
                // arrays and nulls are skipped.
                if ("coverage".equals(name) && token == JsonToken.NUMBER) {
                    // nextInt throws on a coverage with a fraction or outside int range.
                    g.coverage = in.nextInt();
                } else if ("failedFilter".equals(name) && token == JsonToken.BOOLEAN) {
                    g.failedFilter = in.nextBoolean();
                } else if (token == JsonToken.NUMBER) {
                    g.values.put(name, in.nextDouble());
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return g;
        }
    }
}
