/*
 * Loads, per genome build, a text file that maps region symbol keys to comma-separated value
 * lists, and keeps one RegionSymbolTracks per build. loadBuild forms the resource path from
 * species and build, opens it through the current user's resource store, and hands the stream to
 * loadRegionDefaults, which parses it and stores the result under the build. parseStream demands
 * one key = values pair on every line and raises CompletionException on a malformed line, a
 * repeated key or a read error. Lookups for a build never loaded return null.
 */
package bd.nexus;

import bd.domainentities.core.NexusUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import legacy.bd.util.CompletionException;

import org.jetbrains.annotations.Nullable;

/**
 * Object for reading region symbol tracks by build from build version folder .txt file
 */
@SuppressWarnings("WeakerAccess")
public class RegionSymbolTracksByBuild {
    /**
     * Loading a build again replaces its previous entry.
     */
    private Map<String, RegionSymbolTracks> defaultsByBuild = new HashMap<>();

    public void loadRegionDefaults(String build, InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        Map<String, List<String>> defaultsMap = parseStream(reader);
        this.defaultsByBuild.put(build, new RegionSymbolTracks(defaultsMap));
    }

    void loadBuild(String species, String build) {
        // For species S and build B the path is Organisms/S/B/region_symbol_tracks.txt.
        String path = "Organisms/" + species + "/" + build + "/region_symbol_tracks.txt";
        //Begin Nexus Region Symbols load
        try {
            InputStream is = NexusUser.user().resourceStore().stream(path).get().toStreamable().inputStream();
            loadRegionDefaults(build, is);
        } catch (NoSuchElementException nse){
            throw new CompletionException("Missing region symbol file at: " + path);
        }
    }

    /**
     * Both patterns swallow whitespace around the separator, so "k = a , b" splits cleanly.
     */
    private static final Pattern EQUALS = Pattern.compile("\\s*=\\s*");
    private static final Pattern COMMA = Pattern.compile("\\s*,\\s*");
    private static final String ERROR_PREFIX = "Unable to read region symbol tracks file: ";

    private Map<String, List<String>> parseStream (BufferedReader reader) {
        String line;
        Map<String, List<String>> regionSymbolTracks = new HashMap<>();
        try {
            while ((line = reader.readLine()) != null) {
                // Lines such as "k = a, b" give key k and values [a, b]. A blank line, a line with
                // no '=', a line with nothing after '=' (regex split drops trailing empty parts),
                // or a line with two '=' all give a length other than 2 and are rejected.
                String[] pair = EQUALS.split(line);
                if (pair.length != 2) {
                    throw new CompletionException(ERROR_PREFIX + " unable to split line on equals (" + line + ")");
                }
                // put returns the earlier value, so a non-null result means the key already
                // appeared. The values list from Arrays.asList has a fixed size.
                if (regionSymbolTracks.put(pair[0].trim(), Arrays.asList(COMMA.split(pair[1].trim()))) != null) {
                    throw new CompletionException(ERROR_PREFIX + "duplicate region symbol key '" + pair[0] + "' in line (" + line + ")");
                }
            }

            return regionSymbolTracks;
        } catch (IOException e) {
            throw new CompletionException(ERROR_PREFIX + e.getMessage());
        }
    }

    @Nullable
    public RegionSymbolTracks getRegionDefaultsForBuild(String build) {
        return this.defaultsByBuild.get(build);
    }

    /**
     * Wraps the parsed map without copying. getRegionList returns null for an unknown symbol, and
     * regions returns the map's live values view.
     */
    public static class RegionSymbolTracks {
        private Map<String, List<String>> regionsMap;

        public boolean containsSymbol(String symbol) {
            return this.regionsMap.containsKey(symbol);
        }

        public List<String> getRegionList(String symbol) {
            return this.regionsMap.get(symbol);
        }

        public Collection<List<String>> regions() {
            return this.regionsMap.values();
        }

        public RegionSymbolTracks (Map<String, List<String>> regionsMap) {
            this.regionsMap = regionsMap;
        }
    }
}
