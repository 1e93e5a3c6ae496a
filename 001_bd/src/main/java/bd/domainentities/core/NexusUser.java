package bd.domainentities.core;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import bd.dataaccess.http.HttpConnection;
import bd.dataaccess.http.SharedConfig;
import bd.dbentities.core.AdminStore;
import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.dbentities.core.ResourceStore;
import bd.dbentities.core.SoftwareUpdateClient;
import bd.dbentities.core.SystemStore;
import bd.dbentities.core.UsageAPI;
import bd.dbentities.query.QueryClient;
import bd.domainentities.query.DomainQueryClient;
import bd.kb.RemoteKb;
import scala.Option;
import scala.collection.JavaConversions;

/**
 * The logged-in user of this client and the server objects the session hands out: the stores,
 * the sample project, query clients, admin functions, usage and software updates, and the
 * user's own stored preferences. {@link #login} / {@link #user()} / {@link #logout()} manage the
 * one session of the client.
 */
public class NexusUser {
    /**
     * The anonymous TypeToken subclass keeps the full generic type, so getJson reads a JSON object
     * as a string-to-string map; Map.class alone would lose the type arguments to erasure.
     */
    private static final java.lang.reflect.Type STRING_MAP = new TypeToken<Map<String, String>>() { }.getType();

    // Per-user documents in the user store.
    private static final Path PREFS = Path.toPath("prefs");
    private static final Path REVIEW_PREFS = Path.toPath("reviewprefs");
    private static final Path USER_REVIEW_PREFS = Path.toPath("userreviewprefs");
    private static final Path SELECTED_VIEWS = Path.toPath("selectedviews");
    private static final Path PREFS_CHANGED_WARN = Path.toPath("prefschangedwarn");
    private static final Path GENE_TRANSCRIPTS = Path.toPath("genetranscripts");
    private static final Path RESOURCE_CHECK = Path.toPath("resourcecheck");

    private final HttpConnection conn;
    private final String name;
    private final boolean vendor;
    /**
     * Volatile so a change made by renewSession or adminGranted_$eq on one thread is seen by other
     * threads reading adminGranted().
     */
    private volatile boolean adminGranted;

    private final DataStore systemData;
    private final DataStore userData;
    private final DataStore data;
    private final Project systemProject;
    private final ResourceStore resources;
    private final QueryClient queryClient;
    private final DomainQueryClient domainQueryClient;
    private final AdminStore adminStore;
    private final UsageAPI usage;
    private final SoftwareUpdateClient softwareUpdater;
    /**
     * Created on first use by remoteKb(), under this object's lock.
     */
    private RemoteKb remoteKb;
    /**
     * Loaded on first use by preferences(), under this object's lock; null until then.
     */
    private Map<String, String> preferences;

    NexusUser(HttpConnection conn, String name, boolean vendor) {
        this.conn = conn;
        this.name = name;
        this.vendor = vendor;
        this.systemData = new DataStore(conn, "sys", Path.root());
        this.userData = new DataStore(conn, "user", Path.root());
        this.data = new DataStore(conn, "data", Path.root());
        this.systemProject = Project.systemProject(new DataStore(conn, "proj", Path.root()));
        this.resources = new ResourceStore(conn);
        this.queryClient = new QueryClient(conn);
        // Built from systemProject, so systemProject must be assigned before this line.
        this.domainQueryClient = new DomainQueryClient(systemProject);
        this.adminStore = new AdminStore(conn);
        this.usage = new UsageAPI(conn, name);
        this.softwareUpdater = new SoftwareUpdateClient(conn);
    }

    // ------------------------------------------------------------ session (static forwarders)

    public static String REALNAME() {
        return NexusUser$.MODULE$.REALNAME();
    }

    public static String EMAIL() {
        return NexusUser$.MODULE$.EMAIL();
    }

    public static String STATUS() {
        return NexusUser$.MODULE$.STATUS();
    }

    public static void setBDAgent(String agent) {
        NexusUser$.MODULE$.setBDAgent(agent);
    }

    public static void login(SharedConfig config, String protocol, String host, int port, String user, String password)
            throws IOException, URISyntaxException {
        NexusUser$.MODULE$.login(config, protocol, host, port, user, password);
    }

    public static void logout() {
        NexusUser$.MODULE$.logout();
    }

    public static boolean loggedIn() {
        return NexusUser$.MODULE$.loggedIn();
    }

    public static NexusUser user() {
        return NexusUser$.MODULE$.user();
    }

    public static HttpConnection client() {
        return NexusUser$.MODULE$.client();
    }

    public static String host() {
        return NexusUser$.MODULE$.host();
    }

    public static String hostName() {
        return NexusUser$.MODULE$.hostName();
    }

    public static String hostAddress() {
        return NexusUser$.MODULE$.hostAddress();
    }

    public static Privilege[] checkPermissions(Privilege[] required) {
        return NexusUser$.MODULE$.checkPermissions(required);
    }

    HttpConnection connection() {
        return conn;
    }

    /** Ends this session on the server and closes the connection. */
    void closeSession() {
        // Unlocking goes through this connection, so it has to come before the logout ends the
        // session. The finally block closes the connection even when the unlock or the logout
        // throws.
        try {
            if (adminGranted) {
                adminStore.unlockAdminFunctions(name);
            }
            conn.post("logout", null);
        } finally {
            conn.close();
        }
    }

    /** Ends this session on the server and goes on with the given one; the admin lock is kept. */
    void renewSession(String session) {
        // The admin lock is released under the old session. The finally block switches to the new
        // session even when the unlock or the logout throws.
        try {
            if (adminGranted) {
                adminStore.unlockAdminFunctions(name);
            }
            conn.post("logout", null);
        } finally {
            conn.setSession(session);
        }
        if (adminGranted) {
            // The lock is taken again under the new session. A non-empty result means the lock was
            // refused, and the session then loses its admin rights.
            adminGranted = adminStore.lockAdminFunctions(name).isEmpty();
        }
    }

    // ------------------------------------------------------------ identity and rights

    public String name() {
        return name;
    }

    /** True for the vendor's own support account, which may do everything. */
    public boolean isBiodiscovery() {
        return vendor;
    }

    /** Whether this session holds the admin lock and acts as administrator. */
    public boolean adminGranted() {
        return adminGranted;
    }

    public void adminGranted_$eq(boolean granted) {
        adminGranted = granted;
    }

    /** The privileges the server lists for this user now. */
    public List<Privilege> retrievePrivileges() {
        // The privileges are read from the "privileges" member of the response object.
        return NexusUser$.privileges(conn.get("user/privileges").getAsJsonObject().get("privileges"));
    }

    /** Changes this user's password; a wrong current password throws UserInputException. */
    public void updatePassword(String currentPassword, String newPassword) {
        JsonObject body = new JsonObject();
        body.addProperty("current", currentPassword);
        body.addProperty("password", newPassword);
        conn.post("user/password", body);
    }

    /**
     * The user to act as on the sample's sign-off lock: when this session is the administrator
     * and lifts (forLock false) a lock somebody else set, the user who locked it; otherwise this
     * user.
     */
    public String getAdminOverriddenUserForLock(boolean forLock, Sample sample) {
        // The lock owner is only looked up when an administrator lifts a lock. Setting a lock
        // always acts as this user.
        if (!forLock && adminGranted) {
            sample.loadAttributes();
            Option<String> lockedBy = sample.attributes().get(StagableEntity.LOCKED_BY());
            if (lockedBy.isDefined() && !lockedBy.get().equals(name)) {
                return lockedBy.get();
            }
        }
        return name;
    }

    // ------------------------------------------------------------ stores

    /** Shared configuration (sample types, settings, references...). */
    public DataStore systemDataStore() {
        return systemData;
    }

    public SystemStore systemStore() {
        // A new SystemStore over the same systemData on every call.
        return new SystemStore(systemData);
    }

    /** This user's own data (saved searches, track settings, preferences). */
    public DataStore userDataStore() {
        return userData;
    }

    /** General server data (task queues). */
    public DataStore dataStore() {
        return data;
    }

    /** The project holding all samples. */
    public Project systemProject() {
        return systemProject;
    }

    public ResourceStore resourceStore() {
        return resources;
    }

    public QueryClient queryClient() {
        return queryClient;
    }

    public DomainQueryClient domainQueryClient() {
        return domainQueryClient;
    }

    public AdminStore adminStore() {
        return adminStore;
    }

    public UsageAPI usage() {
        return usage;
    }

    public SoftwareUpdateClient softwareUpdater() {
        return softwareUpdater;
    }

    /** The knowledge base, kept in the system store under "kb". */
    public synchronized RemoteKb remoteKb() {
        if (remoteKb == null) {
            remoteKb = new RemoteKb(systemData.sub(Path.toPath("kb")), name);
        }
        return remoteKb;
    }

    // ------------------------------------------------------------ per-user preferences

    /** The general preferences (UserPreferences keys), loaded once per session. */
    synchronized Map<String, String> preferences() {
        if (preferences == null) {
            Option<Map<String, String>> stored = userData.getJson(PREFS, STRING_MAP);
            // The stored map is copied into a fresh HashMap, and a missing document gives an empty
            // one, so callers can always edit the result.
            preferences = stored.isDefined() ? new HashMap<>(stored.get()) : new HashMap<>();
        }
        return preferences;
    }

    void storePreferences() {
        Map<String, String> prefs = preferences();
        Map<String, String> copy;
        // The map is copied under its own lock so putJson writes a snapshot that does not change
        // while it is written. Code editing the map must synchronize on it for the copy to be
        // consistent.
        synchronized (prefs) {
            copy = new HashMap<>(prefs);
        }
        userData.putJson(PREFS, copy);
    }

    private Map<String, String> readMap(Path path) {
        Option<Map<String, String>> m = userData.getJson(path, STRING_MAP);
        // A missing document gives an empty map rather than an error.
        return m.isDefined() ? m.get() : new HashMap<>();
    }

    /** Review preferences this user saved for a sample or sample type. */
    public void storeReviewPreferences(String sampleOrSampleType, scala.collection.Map<String, String> prefs) {
        // The Scala map is converted to a Java HashMap before storing, so it is written as a JSON
        // object.
        userData.putJson(REVIEW_PREFS.child(sampleOrSampleType), new HashMap<>(JavaConversions.mapAsJavaMap(prefs)));
    }

    public scala.collection.immutable.Map<String, String> retrieveReviewPreferences(String sampleOrSampleType) {
        return toScala(readMap(REVIEW_PREFS.child(sampleOrSampleType)));
    }

    /** Named review preference sets of this user. */
    public void storeUserReviewPreferences(String prefsName, scala.collection.Map<String, String> prefs) {
        userData.putJson(USER_REVIEW_PREFS.child(prefsName), new HashMap<>(JavaConversions.mapAsJavaMap(prefs)));
    }

    public void deleteUserReviewPreferences(String prefsName) {
        userData.delete(USER_REVIEW_PREFS.child(prefsName));
    }

    /** All named review preference sets, by name. */
    public scala.collection.immutable.Map<String, scala.collection.immutable.Map<String, String>> retrieveUserReviewPreferences() {
        Map<String, scala.collection.immutable.Map<String, String>> out = new HashMap<>();
        // One read per named set, so the cost grows with the number of saved sets.
        for (String n : userData.list(USER_REVIEW_PREFS)) {
            out.put(n, toScala(readMap(USER_REVIEW_PREFS.child(n))));
        }
        return toScala(out);
    }

    /** The preference scope last selected when reviewing a sample. */
    public void storeSelectedView(String sampleName, String view) {
        userData.putDocument(SELECTED_VIEWS.child(sampleName), view);
    }

    public Option<String> retrieveSelectedView(String sampleName) {
        return userData.getDocument(SELECTED_VIEWS.child(sampleName));
    }

    /** Whether to warn when review preferences changed; true unless the user turned it off. */
    public void storePrefsChangedWarnPreference(boolean warn) {
        userData.putDocument(PREFS_CHANGED_WARN, Boolean.toString(warn));
    }

    public boolean retrievePrefsChangedWarnPreference() {
        Option<String> v = userData.getDocument(PREFS_CHANGED_WARN);
        // A missing document means warn. Any stored value other than "true" (in any letter case)
        // turns the warning off.
        return v.isEmpty() || Boolean.parseBoolean(v.get());
    }

    /** Gene to transcript choices of this user. */
    public void storePreferredGeneTranscripts(scala.collection.Map<String, String> geneTranscripts) {
        userData.putJson(GENE_TRANSCRIPTS, new HashMap<>(JavaConversions.mapAsJavaMap(geneTranscripts)));
    }

    public scala.collection.immutable.Map<String, String> retrievePreferredGeneTranscripts() {
        return toScala(readMap(GENE_TRANSCRIPTS));
    }

    /** True if the last resource update check is at least days old (or there was none). */
    public boolean shouldCheckResources(int days) {
        Option<String> last = userData.getDocument(RESOURCE_CHECK);
        if (last.isEmpty()) {
            return true;
        }
        // The time is stored as epoch-millisecond text, and text that is not a number throws
        // NumberFormatException. For example, days 7 needs elapsed >= 604,800,000 ms. A stored
        // time ahead of the clock gives a negative elapsed and false, even for days 0.
        long elapsed = System.currentTimeMillis() - Long.parseLong(last.get().trim());
        return elapsed >= TimeUnit.DAYS.toMillis(days);
    }

    /** Records that resource updates were checked now. */
    public void updateResourceCheckTimestamp() {
        userData.putDocument(RESOURCE_CHECK, Long.toString(System.currentTimeMillis()));
    }

    @SuppressWarnings("unchecked")
    static <K, V> scala.collection.immutable.Map<K, V> toScala(Map<K, V> m) {
        // Entries are added to an immutable map one at a time. The keys of a Java map are
        // distinct, so none overwrites another.
        scala.collection.immutable.Map<K, V> out = (scala.collection.immutable.Map<K, V>) scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<K, V> e : m.entrySet()) {
            out = out.$plus(new scala.Tuple2<>(e.getKey(), e.getValue()));
        }
        return out;
    }

    @Override
    public String toString() {
        return name;
    }
}
