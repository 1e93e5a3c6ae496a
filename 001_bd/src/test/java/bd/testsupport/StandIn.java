package bd.testsupport;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import bd.dataaccess.http.HttpConnection;
import bd.dataaccess.http.SharedConfig;
import bd.dbentities.core.DataStore;
import bd.dbentities.io.UserInputException;
import bd.dbentities.util.MapUtil;
import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Sample;
import bd.domainentities.core.SampleType;
import bd.domainentities.newregions.RegionList;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import nexusstub.NexusServer;

/**
 * The server stand-in, started once per test JVM on a free port with a fresh data folder, and
 * logins through the client's own code path (NexusUser.login, as NexusMainFrame.login does).
 */
public final class StandIn {
    public static final String ADMIN_PW = "admin-pw";
    private static int port;
    private static Path dataDir;
    private static SharedConfig config;

    private StandIn() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server.
     */
    public static synchronized int port() {
        if (port == 0) {
            try {
                dataDir = Files.createTempDirectory("nexus-standin");
                config = new SharedConfig(Files.createTempDirectory("nexus-client"));
                // A free port is found first because the server is told which port to bind.
                int p = freePort();
                NexusServer.main(new String[]{"--data", dataDir.toString(), "--port", Integer.toString(p),
                        "--admin-password", ADMIN_PW});
                // Set only after main returned. If the start throws, port stays 0 and the next
                // call retries with fresh folders.
                port = p;
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
        }
        return port;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The stand-in's data folder (as an operator would fill it, e.g. updates/). */
    public static Path dataDir() {
        port();
        return dataDir;
    }

    public static SharedConfig config() {
        port();
        return config;
    }

    public static NexusUser login(String user, String password) {
        try {
            NexusUser.login(config(), "http", "localhost", port(), user, password);
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return NexusUser.user();
    }

    public static NexusUser loginAdmin() {
        return login("admin", ADMIN_PW);
    }

    /** Creates the user (as admin, through AdminStore/AdminUtil) if not there yet; leaves admin logged in. */
    public static void ensureUser(String name, String password, Privilege... privileges) {
        // This replaces whichever user was logged in before.
        NexusUser admin = loginAdmin();
        Map<String, String> attrs = new HashMap<>();
        attrs.put(NexusUser.REALNAME(), name);
        attrs.put(NexusUser.EMAIL(), name + "@example.org");
        attrs.put(NexusUser.STATUS(), "0");
        try {
            admin.adminStore().createUser(name, password, MapUtil.convertToScala(attrs));
        } catch (UserInputException exists) {
            return;
        }
        // With no privileges given, the empty array is passed on.
        AdminUtil.updatePrivileges(admin, name, privileges);
    }

    /**
     * A sample of the given type in the system project, created as the upload creators do through
     * the data layer (DNA data created, then marked complete: unprocessed).
     */
    public static Sample createSample(String name, String sampleType) {
        NexusUser u = NexusUser.user();
        Sample s = u.systemProject().sample(name);
        s.dnaData().create("Affymetrix CEL", "Affymetrix", "CytoScan", "Human", "NCBI Build 37", u.name());
        s.updateSampleType(sampleType);
        s.dnaData().markCreationCompleted();
        return s;
    }

    /**
     * A persisted array sample type (Human NCBI Build 37, Affymetrix CEL) of the class, loaded into
     * SampleTypeModel as the login does.
     */
    public static SampleType sampleType(String name, String sampleClass) {
        DataStore sys = NexusUser.user().systemDataStore();
        SampleType st = new SampleType(sys, name);
        st.setOrganism("Human");
        st.setBuild("NCBI Build 37");
        st.setManufacturer("Affymetrix");
        st.setPlatform("CytoScan");
        st.setDataType("Affymetrix CEL");
        st.setSampleClass(sampleClass);
        st.persist();
        SampleTypeModel.PreloadParameters preload = new SampleTypeModel.PreloadParameters(st,
                SampleTypeModel.getAllAvailableSettings(st), new RegionList[0],
                CustomVcfTypeTemplate.loadFieldParams(st.getSNVDataType(), sys));
        try {
            // on the event thread, as NexusMainFrame (finishUp) and the batch uploader (invokeLater) do
            Ui.onEdt(() -> SampleTypeModel.synchronizedInit(Collections.singletonMap(st, preload)));
            // and its deferred first save (which fills in its default view preferences) is done
            Ui.await(() -> !SampleTypeModel.getLoadedSampleType(name).isDirty());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return st;
    }

    /** A second client: its own connection to the stand-in, logged in as the user from the host. */
    public static HttpConnection otherClient(String user, String password, String host) throws Exception {
        HttpConnection conn = HttpConnection.open(config(), "http", "localhost", port());
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("password", password);
        body.addProperty("host", host);
        // The session id from the login reply is kept on this connection.
        conn.setSession(conn.post("login", body).getAsJsonObject().get("session").getAsString());
        return conn;
    }

    /** A unique name for entities a test creates. */
    public static String unique(String prefix) {
        // Example: a nanoTime of 123456789 gives "prefix-21i3v9".
        return prefix + "-" + Long.toString(System.nanoTime(), 36);
    }
}
