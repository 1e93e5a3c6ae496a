/*
 * Opens pages of a remote Access web application in the desktop browser, building each http or
 * https URL from the host, port and scheme held in AccessConnectivityPreferences. Genome-browser,
 * single SMAP ID and Circos links become one query on the browse page. A list of SMAP IDs is sent
 * in comma-joined chunks to the load endpoint, then the browse page is opened with smapids=true.
 * SMAP IDs lose any case-insensitive "smap" text and must then parse as a long; otherwise a
 * CompletionException is thrown before any URL is opened.
 */
package bd.nexus.access;

import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.nexus.ui.config.preferences.persist.json.JsonPersist;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Pattern;

import legacy.bd.ui.BrowserControl;
import legacy.bd.util.CompletionException;

public class AccessBrowse {

    private static final String ACCESS_BROWSE_PATH = "/ThreeLevels/index.html";
    private static final String ACCESS_LOAD_SMAP_IDS = "/ThreeLevels/api/smapids";
    private static final String SMAP_ID = "SMAP ID";
    private static final String JOB_PK = "jobpk=%s";
    private static final String GENOME_BROWSER_PARAMS = "jobpk=%s&chr=%s&start=%.0f&end=%.0f";
    private static final String CIRCOS_PLOT_PARAMS = "jobpk=%s";
    private static final String SMAP_ID_PARAMS = "jobpk=%s&smapid=%s";
    private static final String LOAD_SMAP_ID_PARAMS = "jobpk=%s&smapids=%s";
    private static final String SHOW_SMAP_ID_PARAMS = "jobpk=%s&smapids=true";

    //Length in characters at which a SMAP ID list chunk is sent in one URL
    private static final int MAX_SMAP_ID_LIST_SIZE = 4000;
    private static final long SLEEP_PER_PAGE = 300L;    //Wait 300 ms per loaded page of SMAP IDs before showing them
    /**
     * replaceAll removes every case-insensitive "smap", not only a leading one, so "SMAP123" and
     * "123smap" both become "123".
     */
    private static final Pattern SMAP_PREFIX_PATTERN = Pattern.compile("smap", Pattern.CASE_INSENSITIVE);

    public static void browseGenomeBrowser(AccessConnectivityPreferences accessPrefs, String jobpk, String chr, double start, double end) {
        BrowserControl.displayURL(getGenomeBrowserURI(accessPrefs, jobpk, chr, start, end).toString());
    }

    /**
     * Throws CompletionException for an ID that isn't numeric once "smap" is removed; the message
     * quotes the raw input, not the stripped one.
     */
    public static void browseSmapId(AccessConnectivityPreferences accessPrefs, String jobpk, String rawSmapId) {
        String smapId = SMAP_PREFIX_PATTERN.matcher(rawSmapId).replaceAll("");
        if (!isValidNumeric(smapId)) {
            throwAccessNumericException(SMAP_ID, rawSmapId);
        }

        String params = String.format(SMAP_ID_PARAMS, jobpk, smapId);
        BrowserControl.displayURL(getAccessURI(accessPrefs, ACCESS_BROWSE_PATH, params).toString());
    }

    public static void browseSmapIds(AccessConnectivityPreferences accessPrefs, String jobpk, List<String> smapIds) {

        //Chunk the list into groups of roughly 4000 characters
        int idx = 0, pages = 0;
        StringBuilder idChunk = new StringBuilder();
        while (idx < smapIds.size()) {
            idChunk.setLength(0);
            // The length is checked before appending, so a chunk can pass 4000 characters by one
            // ID and its comma; a chunk that stands at 3998 still takes one more ID.
            while (idx < smapIds.size() && idChunk.length() < MAX_SMAP_ID_LIST_SIZE) {
                String smapId = SMAP_PREFIX_PATTERN.matcher(smapIds.get(idx++)).replaceAll("");
                if (!isValidNumeric(smapId)) {
                    // idx was already advanced by the get in the line above, so idx - 1 is the
                    // entry just read.
                    throwAccessNumericException(SMAP_ID, smapIds.get(idx - 1));
                }
                if (idChunk.length() > 0) {
                    idChunk.append(',');
                }
                idChunk.append(smapId);
            }

            String params = String.format(LOAD_SMAP_ID_PARAMS, jobpk, idChunk);
            BrowserControl.displayURL(getAccessURI(accessPrefs, ACCESS_LOAD_SMAP_IDS, params).toString());
            pages++;
        }

        try {
            // The wait grows with the number of load URLs opened: 3 chunks give 900 ms. An empty
            // list opens no load URL and sleeps 0 ms, but the browse URL still opens.
            Thread.sleep(SLEEP_PER_PAGE * pages);
        } catch (InterruptedException ie) {
            //Ignored. Just show the IDs in Access even if loaded too rapidly for the REST call to keep up
        }

        //Finally, load the browse URL after the id is loaded
        String params = String.format(SHOW_SMAP_ID_PARAMS, jobpk);
        BrowserControl.displayURL(getAccessURI(accessPrefs, ACCESS_BROWSE_PATH, params).toString());
    }

    private static URI getGenomeBrowserURI(AccessConnectivityPreferences accessPrefs, String jobpk, String chr, double start, double end) {
        String params = String.format(GENOME_BROWSER_PARAMS, jobpk, chr, start, end);
        return getAccessURI(accessPrefs, ACCESS_BROWSE_PATH, params);
    }

    public static URI getCircosPlotURI(AccessConnectivityPreferences accessPrefs, String jobpk) {
        String params = String.format(CIRCOS_PLOT_PARAMS, jobpk);
        return getAccessURI(accessPrefs, ACCESS_BROWSE_PATH, params);
    }

    /**
     * The multi-argument URI constructor quotes characters that aren't legal in the path or query,
     * so the chr and ID values need no manual escaping; a URISyntaxException becomes a
     * CompletionException.
     */
    private static URI getAccessURI(AccessConnectivityPreferences accessPrefs, String accessPath, String params) {
        try {
            return new URI(accessPrefs.isUseHttps() ? "https" : "http",
                    null,
                    accessPrefs.getHost(),
                    accessPrefs.getPort(),
                    accessPath,
                    params,
                    null);

        } catch (URISyntaxException e) {
            throw new CompletionException("Unable to construct URL to launch Access: " + e.getMessage());
        }
    }

    /**
     * Reads the persisted preferences again on every call, so each call sees the latest saved
     * connectivity settings.
     */
    public static AccessConnectivityPreferences getAccessPrefs() {
        // get Nexus preferences
        NexusPreferences nexusPreferences = new JsonPersist().load(true);
        return nexusPreferences.getAccessConnectivityPreferences();
    }

    /**
     * Accepts what Long.parseLong accepts; null, an empty string and values outside the long range
     * all give false.
     */
    public static boolean isValidNumeric(String num) {
        try {
            Long.parseLong(num);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Never returns normally, so callers can treat the call as the end of their method.
     */
    public static void throwAccessNumericException(String object, String value) {
        throw new CompletionException("Bad " + object + ": " + value + ". " +
                "Must contain numeric digits only (0-9)");
    }
}
