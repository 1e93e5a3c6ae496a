package bd.domainentities.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The logged-in user's general preferences (directories, font sizes, default gene bases, update
 * check frequency...), kept in the user's own store on the server. Before login, values live only
 * in memory for the session of the client.
 */
public final class UserPreferences {
    /**
     * A string because the font getters return integer strings.
     */
    private static final String DEFAULT_FONT_SIZE = "12";
    /**
     * Shared by every caller until login and never written to a store; values put here are not
     * moved into the user's preferences by this class.
     */
    private static final Map<String, String> beforeLogin = new HashMap<>();

    private UserPreferences() {
    }

    public static String CURRENT_DIR() {
        return "currentDir";
    }

    public static String SAVE_DIR() {
        return "saveDir";
    }

    public static String HOME_PROJECT() {
        return "homeProject";
    }

    public static String HOME_PAGE_FONT_SIZE() {
        return "homePageFontSize";
    }

    public static String TRACK_FONT_SIZE() {
        return "trackFontSize";
    }

    public static String CHECK_UPDATE_FREQUENCY() {
        return "checkUpdateFrequency";
    }

    public static String DEFAULT_GENE_BASE() {
        return "defaultGeneBase";
    }

    public static String DEFAULT_ONCO_GENE_BASE() {
        return "defaultOncoGeneBase";
    }

    public static String DEFAULT_REGION_BASE() {
        return "defaultRegionBase";
    }

    public static String DEFAULT_MASTERMIND_QUERY() {
        return "defaultMastermindQuery";
    }

    private static Map<String, String> values() {
        NexusUser user = NexusUser.user();
        // The map is chosen on every call; a null user means nobody is logged in.
        return user != null ? user.preferences() : beforeLogin;
    }

    /** The value stored under key, or def. */
    public static String get(String key, String def) {
        Map<String, String> v = values();
        // Each access locks the chosen map itself, because it is shared between threads.
        synchronized (v) {
            String s = v.get(key);
            return s != null ? s : def;
        }
    }

    /** Sets the value and stores the preferences. */
    public static void add(String key, String value) {
        Map<String, String> v = values();
        synchronized (v) {
            v.put(key, value);
        }
        // Runs outside the lock, and every add writes all the preferences.
        store();
    }

    /** Writes the preferences to the user's store (nothing to write before login). */
    public static void store() {
        NexusUser user = NexusUser.user();
        if (user != null) {
            user.storePreferences();
        }
    }

    /** The home page font size in points, as an integer string. */
    public static String getHomepageFontPref() {
        return get(HOME_PAGE_FONT_SIZE(), DEFAULT_FONT_SIZE);
    }

    /** The sample review tracks' font size in points, as an integer string. */
    public static String getTracksFontPref() {
        return get(TRACK_FONT_SIZE(), DEFAULT_FONT_SIZE);
    }
}
