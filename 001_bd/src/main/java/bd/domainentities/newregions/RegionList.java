package bd.domainentities.newregions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.reflect.TypeToken;

import bd.collections.genome.GenomeData;
import bd.collections.genome.GenomeDataBuilder;
import bd.collections.primitive.IntFormat;
import bd.collections.primitive.StringFormat;
import bd.collections.primitive.TypeFormat;
import bd.collections.tbl.ArrayTuple;
import bd.collections.tbl.Header;
import bd.collections.tbl.Tbl;
import bd.collections.tbl.Tuple;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.domainentities.core.NexusUser;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.DataCheckException;
import scala.Option;
import scala.collection.JavaConversions;

/**
 * A named list of annotated genome regions (genes of a panel, known variants, a site's own
 * regions ...) kept in the system data store, with text attributes (description, source,
 * version ...).
 * <p>
 * A list belongs to a region source ({@link #REGION()}, {@link #BDI_REGION()} for the vendor's
 * lists, {@link #CUSTOM_REGION()} for the site's own) and sits in a folder path that starts with
 * organism and build: pathElems {"Human", "NCBI Build 38", "Panels"} and name "Cardio" make the full name
 * "custom_regions/Human/NCBI Build 38/Panels/Cardio".
 * <p>
 * The regions are per-chromosome tables ({@link #getGenomeData()}) of start, end (1-based,
 * inclusive), annotation, color, link and event. They are read from and stored as tab-separated
 * text with a header line "Chromosome Start End Annotation Color Link Event" (see
 * {@link #loadTabbedData(BufferedReader, OrganismInfo)}).
 * <p>
 * Store layout (system data store): a folder is
 * {@code regionlists:<source>:<organism>:<build>(:folders:<folder>)*}; its sub-folders are under
 * {@code <folder>:folders}, its lists under {@code <folder>:lists:<name>}, each list with the
 * documents {@code attributes} (JSON object) and {@code data} (the tab-separated text).
 * Archived versions go to {@code regionlistarchive:<list path>:<version>-<time>}.
 */
public class RegionList {
    private static final String STORE_ROOT = "regionlists";
    private static final String ARCHIVE_ROOT = "regionlistarchive";
    private static final String FOLDERS = "folders";
    private static final String LISTS = "lists";
    private static final String ATTRIBUTES = "attributes";
    private static final String DATA = "data";
    /**
     * Reading attributes into a LinkedHashMap keeps them in the order the stored JSON object lists
     * them.
     */
    private static final Type ATTRIBUTES_TYPE = new TypeToken<LinkedHashMap<String, String>>() {
    }.getType();

    /** Columns of the region tables (after the chromosome). */
    private static final Header DATA_HEADER = new Header(
            new String[]{"Start", "End", ANNOTATION(), COLOR(), LINK(), EVENT()},
            new TypeFormat[]{new IntFormat(), new IntFormat(), new StringFormat(), new StringFormat(), new StringFormat(), new StringFormat()});

    private final String regionSource;
    private final String[] pathElems;
    private final String name;
    private Map<String, String> attributes;
    private GenomeData data;

    public RegionList(String regionSource, String[] pathElems, String name) {
        this.regionSource = regionSource;
        // The array is copied so that later changes to the caller's array cannot alter fullName,
        // equals or hashCode.
        this.pathElems = pathElems.clone();
        this.name = name;
    }

    /** A list with its regions given (not yet stored). */
    public RegionList(String regionSource, String[] pathElems, String name, GenomeData data) {
        this(regionSource, pathElems, name);
        this.data = data;
    }

    // ------------------------------------------------------------------ names

    /** The source of the general region lists. */
    public static String REGION() {
        return "regions";
    }

    /** The source of the vendor-provided region lists (also the folder of the region update bucket). */
    public static String BDI_REGION() {
        return "bdi_regions";
    }

    /** The source of the site's own region lists. */
    public static String CUSTOM_REGION() {
        return "custom_regions";
    }

    /** Attribute: description text. */
    public static String DESCRIPTION() {
        return "description";
    }

    /** Attribute: where the regions come from. */
    public static String SOURCE() {
        return "source";
    }

    /** Attribute: the list's version. */
    public static String VERSION() {
        return "version";
    }

    /** Attribute: the last version offered by the region update that the admin has reviewed. */
    public static String REVIEWED_VERSION() {
        return "reviewedVersion";
    }

    /** Attribute: when the list was last updated, epoch milliseconds. */
    public static String TIMESTAMP() {
        return "timestamp";
    }

    /** Attribute: "T" when the list holds validation probes, else "F". */
    public static String VALIDATION_LIST() {
        return "validationList";
    }

    /** Data column: annotation text of a region. */
    public static String ANNOTATION() {
        return "Annotation";
    }

    /** Data column: display colour of a region ("255,0,0"). */
    public static String COLOR() {
        return "Color";
    }

    /** Data column: web link of a region. */
    public static String LINK() {
        return "Link";
    }

    /** Data column: event type of a region. */
    public static String EVENT() {
        return "Event";
    }

    // ------------------------------------------------------------------ identity

    public String name() {
        return name;
    }

    public String regionSource() {
        return regionSource;
    }

    /** Organism, build, folders, name. */
    public List<String> pathList() {
        List<String> result = new ArrayList<>(Arrays.asList(pathElems));
        result.add(name);
        return result;
    }

    /** "source/organism/build/folders.../name": unique over all lists. */
    public String fullName() {
        // This name alone decides equals and hashCode. Two instances of the same list are equal
        // whatever attributes or regions each holds.
        return regionSource + "/" + String.join("/", pathList());
    }

    /** "build/folders.../name". */
    public String fullNameFromBuild() {
        List<String> p = pathList();
        return String.join("/", p.subList(1, p.size()));
    }

    /** The description attribute ("" when there is none). */
    public String description() {
        String d = retrieveAttributes().get(DESCRIPTION());
        return d == null ? "" : d;
    }

    @Override
    public String toString() {
        return fullName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RegionList && ((RegionList) o).fullName().equals(fullName());
    }

    @Override
    public int hashCode() {
        return fullName().hashCode();
    }

    // ------------------------------------------------------------------ attributes

    /** The attributes last set or retrieved, null when neither has happened. */
    public Map<String, String> getCachedAttributes() {
        return attributes;
    }

    /** The stored attributes (read once, then cached); empty when the list is not stored. */
    public synchronized Map<String, String> retrieveAttributes() {
        // The first read happens under the lock, so concurrent first calls read the store once.
        // The map is unmodifiable, so changes have to go through setAttributes.
        if (attributes == null) {
            Option<Map<String, String>> a = store().getJson(listPath().child(ATTRIBUTES), ATTRIBUTES_TYPE);
            attributes = Collections.unmodifiableMap(a.isDefined() ? a.get() : new LinkedHashMap<>());
        }
        return attributes;
    }

    /** Sets the attributes; they are stored by {@link #create()} or {@link #edit()}. */
    public synchronized void setAttributes(Map<String, String> attributes) {
        // The map is copied so that later changes to the caller's map do not reach this list. The
        // caller's iteration order is kept.
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
    }

    // ------------------------------------------------------------------ regions

    /** The regions: as loaded or given, else as stored (empty when none are). */
    public synchronized GenomeData getGenomeData() {
        // Stored regions are read once and cached, so later changes in the store are not seen by
        // this instance.
        if (data == null) {
            Option<String> text = store().getDocument(listPath().child(DATA));
            data = text.isDefined() ? parse(new BufferedReader(new StringReader(text.get())), null) : GenomeData.empty();
        }
        return data;
    }

    /**
     * Reads the regions from tab-separated text (see the class comment; a file without a header
     * line has the columns in that order, the first three required). Chromosomes are checked only
     * for a name; a bad line is a {@link DataCheckException}.
     */
    public void loadTabbedData(BufferedReader reader) {
        // Parsing runs outside the lock and only the assignment is locked. A parse that throws
        // leaves the previous regions in place.
        GenomeData parsed = parse(reader, null);
        synchronized (this) {
            data = parsed;
        }
    }

    /**
     * As {@link #loadTabbedData(BufferedReader)}, also checking that each chromosome is one of the
     * organism's and each region lies within it.
     */
    public void loadTabbedData(BufferedReader reader, OrganismInfo organism) {
        GenomeData parsed = parse(reader, organism);
        synchronized (this) {
            data = parsed;
        }
    }

    private static GenomeData parse(BufferedReader reader, OrganismInfo organism) {
        GenomeDataBuilder builder = new GenomeDataBuilder(DATA_HEADER);
        // index gives each expected column's position in a line. The defaults are the order used
        // when a file has no header line.
        String[] columns = {"Chromosome", "Start", "End", ANNOTATION(), COLOR(), LINK(), EVENT()};
        int[] index = {0, 1, 2, 3, 4, 5, 6};
        int lineNo = 0;
        try {
            boolean first = true;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lineNo++;
                // Blank lines and "#" lines are skipped but still counted, so error messages give
                // the line number in the file.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a line ending in tabs still has all
                // its columns.
                String[] f = line.split("\t", -1);
                if (first) {
                    first = false;
                    // Only the first non-blank, non-comment line can be a header. It is one when
                    // its second field is not an integer: "Chromosome\tStart\tEnd" is a header,
                    // while "chr1\t100\t200" is data in the default column order.
                    if (f.length < 2 || !isInteger(f[1].trim())) {
                        // A header line: find the columns by name.
                        for (int c = 0; c < columns.length; c++) {
                            // Names are matched after trimming and ignoring case. If a name
                            // appears twice, the last column wins. Optional columns not found stay
                            // -1 and read as "".
                            index[c] = -1;
                            for (int i = 0; i < f.length; i++) {
                                if (f[i].trim().equalsIgnoreCase(columns[c])) {
                                    index[c] = i;
                                }
                            }
                        }
                        if (index[0] < 0 || index[1] < 0 || index[2] < 0) {
                            throw new DataCheckException("The header must name the columns Chromosome, Start and End");
                        }
                        continue;
                    }
                }
                String chrom = field(f, index[0]);
                String startText = field(f, index[1]);
                String endText = field(f, index[2]);
                // isInteger allows no sign, so negative coordinates make the line fail here.
                if (chrom.isEmpty() || !isInteger(startText) || !isInteger(endText)) {
                    throw new DataCheckException("Line " + lineNo + ": a region needs a chromosome, a start and an end: " + line);
                }
                int start = Integer.parseInt(startText);
                int end = Integer.parseInt(endText);
                // start equal to end is a one-base region and is accepted.
                if (start > end) {
                    throw new DataCheckException("Line " + lineNo + ": start " + start + " is after end " + end);
                }
                if (organism != null) {
                    if (!organism.isValidChromosomeName(chrom)) {
                        throw new DataCheckException("Line " + lineNo + ": " + chrom + " is not a chromosome of " + organism.name());
                    }
                    ChromosomeInfo info = organism.getChromosome(chrom);
                    // Both chromosome bounds are inclusive: a region may start at minStart and end
                    // at maxEnd.
                    if (start < info.minStart || end > info.maxEnd) {
                        throw new DataCheckException("Line " + lineNo + ": " + chrom + ":" + start + "-" + end
                                + " is outside the chromosome (" + info.minStart + "-" + info.maxEnd + ")");
                    }
                }
                builder.add(chrom, new ArrayTuple(start, end, field(f, index[3]), field(f, index[4]),
                        field(f, index[5]), field(f, index[6])));
            }
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
        return builder.extract();
    }

    private static String field(String[] fields, int index) {
        return index >= 0 && index < fields.length ? fields[index].trim() : "";
    }

    private static boolean isInteger(String s) {
        // Accepts digits only, with no sign or spaces, and at most 10 characters.
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit) && s.length() < 11;
    }

    /** The regions as tab-separated text with a header line. */
    private static String format(GenomeData data) {
        // The header line lets parse find the columns by name when the text is read back. Tabs and
        // newlines inside values become spaces so a value cannot split a field or a line.
        StringBuilder out = new StringBuilder("Chromosome\tStart\tEnd\t" + ANNOTATION() + "\t" + COLOR() + "\t" + LINK() + "\t" + EVENT() + "\n");
        // Chromosomes are written in the order data.chroms() gives them.
        for (Map.Entry<String, Tbl> e : JavaConversions.mapAsJavaMap(data.chroms()).entrySet()) {
            Tbl t = e.getValue();
            for (int r = 0; r < t.rowCount(); r++) {
                Tuple row = t.row(r);
                out.append(e.getKey());
                for (int c = 0; c < row.length(); c++) {
                    Object v = row.apply(c);
                    out.append('\t').append(v == null ? "" : v.toString().replace('\t', ' ').replace('\n', ' '));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ storage

    private static DataStore store() {
        return NexusUser.user().systemDataStore();
    }

    /** The store path of a folder. */
    private static Path folderPath(String regionSource, String[] pathElems) {
        // pathElems must hold at least organism and build. {"Human", "NCBI Build 38", "Panels",
        // "Sub"} under "custom_regions" gives regionlists:custom_regions:Human:NCBI Build
        // 38:folders:Panels:folders:Sub.
        Path p = Path.of(STORE_ROOT, regionSource, pathElems[0], pathElems[1]);
        for (int i = 2; i < pathElems.length; i++) {
            p = p.child(FOLDERS).child(pathElems[i]);
        }
        return p;
    }

    private Path listPath() {
        return folderPath(regionSource, pathElems).child(LISTS).child(name);
    }

    /** Stores the new list: its attributes and regions; a PathExistsException if it is already stored. */
    public void create() {
        DataStore ds = store();
        // The conditional put of the attributes comes first, so creating a list that is already
        // stored fails before its data is overwritten. With no regions loaded, given or stored, an
        // empty table is written.
        ds.putDocumentIfAbsent(listPath().child(ATTRIBUTES), bd.dataaccess.http.HttpConnection.GSON.toJson(retrieveAttributes()));
        ds.putDocument(listPath().child(DATA), format(getGenomeData()));
    }

    /** Stores the attributes, and the regions when they were loaded or given, over the stored ones. */
    public void edit() {
        DataStore ds = store();
        // If attributes were never set, retrieveAttributes reads the stored ones and they are
        // written back unchanged.
        ds.putJson(listPath().child(ATTRIBUTES), retrieveAttributes());
        GenomeData d;
        // Only the read of the field is locked; formatting and writing run outside the lock.
        synchronized (this) {
            d = data;
        }
        // When no regions were loaded, given or read, the stored data document is left as it is.
        if (d != null) {
            ds.putDocument(listPath().child(DATA), format(d));
        }
    }

    /** Removes the stored list. */
    public void delete() {
        store().delete(listPath());
    }

    /** Keeps a copy of the stored list (if any) under the archive, named by its version and the time. */
    public void archiveExistingVersion() {
        DataStore ds = store();
        Path p = listPath();
        if (ds.exists(p)) {
            Option<Map<String, String>> a = ds.getJson(p.child(ATTRIBUTES), ATTRIBUTES_TYPE);
            // A list without a version attribute is archived as "unversioned".
            String version = a.isDefined() && a.get().get(VERSION()) != null ? a.get().get(VERSION()) : "unversioned";
            // The archive path nests the whole list path, for example
            // regionlistarchive:regionlists:...:lists:Cardio:2.1-<server time>. The time comes
            // from the store, not the local clock.
            Path archive = Path.of(ARCHIVE_ROOT).child(p).child(version + "-" + ds.serverTime());
            ds.copy(p, archive);
        }
    }

    /** Names of the sub-folders of the folder, sorted. */
    public static String[] subFolders(String regionSource, String[] pathElems) {
        return store().list(folderPath(regionSource, pathElems).child(FOLDERS)).toArray(new String[0]);
    }

    /** The lists in the folder, by name. */
    public static RegionList[] localRegionLists(String regionSource, String[] pathElems) {
        List<String> names = store().list(folderPath(regionSource, pathElems).child(LISTS));
        RegionList[] result = new RegionList[names.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new RegionList(regionSource, pathElems, names.get(i));
        }
        return result;
    }

    /** Creates the sub-folder name in the folder. */
    public static void addSubFolder(String regionSource, String[] pathElems, String name) {
        // A folder exists as an empty document at its path; its own sub-folders and lists nest
        // beneath that path.
        store().putDocument(folderPath(regionSource, pathElems).child(FOLDERS).child(name), "");
    }

    /** Removes the sub-folder name of the folder, with everything in it. */
    public static void deleteFolder(String regionSource, String[] pathElems, String name) {
        store().delete(folderPath(regionSource, pathElems).child(FOLDERS).child(name));
    }

    /**
     * The stored vendor ({@link #BDI_REGION()}) lists with their version, keyed as the region
     * update bucket names them: "bdi_regions/organism/build/folders.../name". With reviewed, the
     * reviewed version where there is one. Lists without a version are left out.
     */
    public static Map<String, String> getVersions(boolean reviewed) {
        Map<String, String> result = new LinkedHashMap<>();
        DataStore ds = store();
        // Only the vendor source is walked. Under it, each organism and then each build is a
        // starting folder.
        Path root = Path.of(STORE_ROOT, BDI_REGION());
        for (String organism : ds.list(root)) {
            for (String build : ds.list(root.child(organism))) {
                collectVersions(ds, BDI_REGION(), new String[]{organism, build}, reviewed, result);
            }
        }
        return result;
    }

    private static void collectVersions(DataStore ds, String regionSource, String[] pathElems, boolean reviewed, Map<String, String> result) {
        Path folder = folderPath(regionSource, pathElems);
        for (String name : ds.list(folder.child(LISTS))) {
            Option<Map<String, String>> a = ds.getJson(folder.child(LISTS).child(name).child(ATTRIBUTES), ATTRIBUTES_TYPE);
            if (a.isDefined()) {
                // With reviewed set but no reviewed version stored, the plain version is used.
                String v = reviewed && a.get().get(REVIEWED_VERSION()) != null ? a.get().get(REVIEWED_VERSION()) : a.get().get(VERSION());
                if (v != null) {
                    // The key equals the list's fullName, for example "bdi_regions/Human/NCBI
                    // Build 38/Panels/Cardio".
                    result.put(regionSource + "/" + String.join("/", pathElems) + "/" + name, v);
                }
            }
        }
        for (String sub : ds.list(folder.child(FOLDERS))) {
            // The walk is depth-first: a folder's own lists come before those of its sub-folders.
            String[] subElems = Arrays.copyOf(pathElems, pathElems.length + 1);
            subElems[pathElems.length] = sub;
            collectVersions(ds, regionSource, subElems, reviewed, result);
        }
    }
}
