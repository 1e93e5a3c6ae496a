package bd.nexus.canceront;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;
import bd.domainentities.core.NexusUser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

import scala.Option;

/**
 * The two cancer type ontologies, read once per session from the server's resource store:
 * <ul>
 * <li>{@code CancerOntologies/OncoTree/oncotree_YYYY_MM_DD.json}: an OncoTree release in the OncoTree
 * tree JSON layout ({@code {"TISSUE": {"code", "name", "tissue", "mainType", "children": {...}}}}),</li>
 * <li>{@code CancerOntologies/WHO/who_YYYY_MM_DD.json}: the WHO classification as written by
 * {@code WHOTsvToJsonConverter} ({@code {"All Tumours": {"code", "name", "children": {...}}}}).</li>
 * </ul>
 * When a folder holds several releases the one whose name sorts last is used; the date in the file
 * name is the release date shown.
 */
public final class CancerOntologies {
    public static final String FOLDER = "CancerOntologies";
    public static final String ONCOTREE_FOLDER = FOLDER + "/OncoTree";
    public static final String WHO_FOLDER = FOLDER + "/WHO";

    /**
     * Year, month and day joined by underscores or hyphens; e.g. oncotree_2021_11_02.json gives
     * 2021-11-02.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})[_-](\\d{2})[_-](\\d{2})");

    /**
     * The store the cached trees came from, compared by identity.
     */
    private static ResourceStore loadedFrom;
    private static TumorTypeTree<TumorType> oncoTree;
    private static TumorTypeTree<TumorTypeCore> whoTree;

    private CancerOntologies() {
    }

    /**
     * Synchronized together with getWHOTree, so the store check and both caches share one lock.
     */
    public static synchronized TumorTypeTree<TumorType> getOncoTree() {
        // The store is checked before the cache, so a new login clears the cache first.
        ResourceStore store = currentStore();
        if (oncoTree == null) {
            oncoTree = load(store, ONCOTREE_FOLDER, "OncoTree", new TypeToken<Map<String, TumorType>>() {}.getType());
        }
        return oncoTree;
    }

    public static synchronized TumorTypeTree<TumorTypeCore> getWHOTree() {
        ResourceStore store = currentStore();
        if (whoTree == null) {
            whoTree = load(store, WHO_FOLDER, "WHO", new TypeToken<Map<String, TumorTypeCore>>() {}.getType());
        }
        return whoTree;
    }

    /** A new login brings a new resource store, and the trees are read again from it. */
    private static ResourceStore currentStore() {
        ResourceStore store = NexusUser.user().resourceStore();
        // Identity, not equals: any other store object counts as a new login.
        if (store != loadedFrom) {
            loadedFrom = store;
            oncoTree = null;
            whoTree = null;
        }
        return store;
    }

    private static <T extends AbstractTumorTypeCore<T>> TumorTypeTree<T> load(ResourceStore store, String folder,
                                                                            String treeName, Type mapType) {
        // Only the last path part is compared, and as plain text, so YYYY_MM_DD names sort by
        // date. No .json file at all fails the lookup.
        String fileName = Arrays.stream(store.getFileNamesArray(folder))
            .map(n -> n.substring(n.lastIndexOf('/') + 1))
            .filter(n -> n.toLowerCase().endsWith(".json"))
            .max(Comparator.naturalOrder())
            .orElseThrow(() -> new CompletionException("No " + treeName + " cancer type file in resources folder " + folder));
        String path = folder + "/" + fileName;
        Option<?> file = store.stream(path);
        if (file.isEmpty()) {
            throw new CompletionException("Missing cancer type file: " + path);
        }
        try (InputStream in = ((Outputable) file.get()).toStreamable().inputStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Gson reads the top-level object into a map keyed by each entry's name.
            Map<String, T> top = new Gson().fromJson(reader, mapType);
            if (top == null || top.isEmpty()) {
                throw new CompletionException("Empty cancer type file: " + path);
            }
            // Only the first top-level entry in file order becomes the root; any further entries
            // are ignored.
            return new TumorTypeTree<>(treeName, releaseDate(fileName), top.values().iterator().next());
        } catch (IOException e) {
            throw new CompletionException(e, "Unable to read cancer type file: " + path);
        }
    }

    /**
     * Falls back to the file name without its ending when the name carries no date.
     */
    private static String releaseDate(String fileName) {
        Matcher m = DATE.matcher(fileName);
        if (m.find()) {
            return m.group(1) + "-" + m.group(2) + "-" + m.group(3);
        }
        // load only passes names ending in .json, in any case, so five characters are always cut.
        return fileName.substring(0, fileName.length() - ".json".length());
    }
}
