package bd.domainentities;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.domainentities.core.NexusUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import scala.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A custom copy number file type defined by the administrator: which columns of a tab-delimited
 * text file hold the chromosome, start, end, log2 ratio, B allele frequency and structure. The
 * defined types are kept in memory once read and stored together in the system store at
 * {@code customfiletypes} (a JSON list of [name, chromosome, start, end, log2 ratio, B allele
 * frequency, structure]).
 */
public class CustomFileType {
    private static final Path STORE_PATH = Path.of("customfiletypes");

    /**
     * The cache belongs to the user it was read for. cached() rereads the store when
     * NexusUser.user() is a different object.
     */
    private static List<CustomFileType> cache;
    private static NexusUser cachedFor;

    private final String name;
    private final String chromosomeColumn;
    private final String startColumn;
    private final String endColumn;
    private final String log2RatioColumn;
    private final String bAllFreqColumn;
    private final String structure;

    public CustomFileType(String name, String chromosomeColumn, String startColumn, String endColumn,
                          String log2RatioColumn, String bAllFreqColumn, String structure) {
        this.name = name;
        this.chromosomeColumn = chromosomeColumn;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
        this.log2RatioColumn = log2RatioColumn;
        this.bAllFreqColumn = bAllFreqColumn;
        this.structure = structure;
    }

    public static String CHROMOSOME() { return "Chromosome"; }
    public static String START() { return "Start"; }
    public static String END() { return "End"; }
    public static String LOG2RATIO() { return "Log2 Ratio"; }
    public static String B_ALL_FREQ() { return "B Allele Freq"; }
    public static String STRUCTURE() { return "Structure"; }

    /** A new type with nothing filled in. */
    public static CustomFileType createEmpty() {
        // An empty type fails validate() until its required columns are set.
        return new CustomFileType("", "", "", "", "", "", "");
    }

    /** A type from its seven values: name, chromosome, start, end, log2 ratio, B allele frequency, structure. */
    public static CustomFileType createFromArray(String[] v) {
        // The array needs at least seven values; anything beyond the seventh is ignored.
        return new CustomFileType(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }

    private String[] toArray() {
        return new String[]{name, chromosomeColumn, startColumn, endColumn, log2RatioColumn, bAllFreqColumn, structure};
    }

    // ------------------------------------------------------------------ the defined types

    private static DataStore store() {
        return NexusUser.user().systemDataStore();
    }

    private static synchronized List<CustomFileType> cached() {
        // These methods synchronize on the class, so reading and replacing the cache cannot
        // interleave.
        if (cache == null || cachedFor != NexusUser.user()) {
            List<CustomFileType> types = new ArrayList<>();
            Option<String> json = store().getDocument(STORE_PATH);
            if (json.isDefined()) {
                // Each stored entry must be an array of at least seven strings, in the order of
                // createFromArray. Extra elements are ignored.
                for (JsonElement e : JsonParser.parseString(json.get()).getAsJsonArray()) {
                    JsonArray a = e.getAsJsonArray();
                    String[] v = new String[7];
                    for (int i = 0; i < 7; i++) {
                        v[i] = a.get(i).getAsString();
                    }
                    types.add(createFromArray(v));
                }
            }
            cache = types;
            cachedFor = NexusUser.user();
        }
        return cache;
    }

    /** The defined types. */
    public static synchronized CustomFileType[] allTypes() {
        // toArray gives a new array, so changing it does not change the cache.
        return cached().toArray(new CustomFileType[0]);
    }

    public static synchronized String[] typeNames() {
        List<String> names = new ArrayList<>();
        for (CustomFileType t : cached()) {
            names.add(t.name);
        }
        return names.toArray(new String[0]);
    }

    /** The defined type of that name; an unknown name is an IllegalArgumentException. */
    public static synchronized CustomFileType getByName(String name) {
        for (CustomFileType t : cached()) {
            // Names are compared exactly, including case. If two types share a name, the first one
            // listed is returned.
            if (t.name.equals(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("No custom file type " + name);
    }

    /** Replaces the defined types (in memory; {@link #persist()} stores them). */
    public static synchronized void updateCache(CustomFileType[] types) {
        // The array is copied so later changes to it don't reach the cache. Setting cachedFor
        // stops cached() from rereading the store over these unsaved types for the same user.
        cache = new ArrayList<>(Arrays.asList(types));
        cachedFor = NexusUser.user();
    }

    /** Stores the defined types. */
    public static void persist() {
        // allTypes() takes a snapshot under the class lock. The whole list is written, replacing
        // the stored document.
        JsonArray all = new JsonArray();
        for (CustomFileType t : allTypes()) {
            JsonArray a = new JsonArray();
            for (String v : t.toArray()) {
                a.add(v);
            }
            all.add(a);
        }
        store().putDocument(STORE_PATH, all.toString());
    }

    // ------------------------------------------------------------------ one type

    public String name() { return name; }
    public String chromosomeColumn() { return chromosomeColumn; }
    public String startColumn() { return startColumn; }
    public String endColumn() { return endColumn; }
    public String log2RatioColum() { return log2RatioColumn; }
    public String bAllFreqColumn() { return bAllFreqColumn; }
    public String structure() { return structure; }

    /**
     * What is wrong with the type, if anything: the chromosome, start, end and log2 ratio columns
     * are required, and no column may be named twice.
     */
    public Option<String> validate() {
        // The B allele frequency and structure columns are optional.
        String[][] required = {{CHROMOSOME(), chromosomeColumn}, {START(), startColumn}, {END(), endColumn},
                {LOG2RATIO(), log2RatioColumn}};
        for (String[] r : required) {
            // A column that is only whitespace counts as not given.
            if (r[1] == null || r[1].trim().isEmpty()) {
                return Option.apply("the " + r[0] + " column is not given");
            }
        }
        Set<String> seen = new HashSet<>();
        for (String column : new String[]{chromosomeColumn, startColumn, endColumn, log2RatioColumn, bAllFreqColumn, structure}) {
            // Empty columns are skipped, so two unset optional columns are not a duplicate. Names
            // must match exactly to count as the same column.
            if (!column.isEmpty() && !seen.add(column)) {
                return Option.apply("the column " + column + " is used twice");
            }
        }
        return Option.empty();
    }
}
