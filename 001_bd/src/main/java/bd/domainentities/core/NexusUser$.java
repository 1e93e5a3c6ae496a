package bd.domainentities.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.dataaccess.http.HttpConnection;
import bd.dataaccess.http.SharedConfig;

/**
 * Companion of {@link NexusUser}: the login session of this client (one logged-in user at a
 * time), the client host's identity used in lock records, and the user attribute keys.
 */
public final class NexusUser$ {
    public static final NexusUser$ MODULE$ = new NexusUser$();

    /**
     * Volatile, so a login or logout on one thread is seen by threads calling user() or
     * loggedIn().
     */
    private volatile NexusUser current;

    private NexusUser$() {
    }

    public String REALNAME() {
        return "realname";
    }

    public String EMAIL() {
        return "email";
    }

    /** "0" active, "1" inactive. */
    public String STATUS() {
        return "status";
    }

    /** The User-Agent sent with every request. */
    public void setBDAgent(String agent) {
        HttpConnection.setUserAgent(agent);
    }

    /**
     * Logs in to the server at protocol://host:port; on success {@link #user()} is the new user.
     * A previous session of this client is logged out, or renewed in place for the same user. Bad
     * credentials throw {@link bd.dbentities.io.UserInputException}, an unreachable server
     * {@link bd.dbentities.io.FailedHttpConnection}.
     */
    public void login(SharedConfig config, String protocol, String host, int port, String user, String password)
            throws IOException, URISyntaxException {
        HttpConnection conn = HttpConnection.open(config, protocol, host, port);
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        body.addProperty("password", password);
        body.addProperty("host", hostName());
        JsonObject answer;
        try {
            answer = conn.post("login", body).getAsJsonObject();
        } catch (java.io.UncheckedIOException exc) {
            conn.close();
            throw exc.getCause();
        } catch (RuntimeException refused) {
            conn.close();
            throw refused;
        }
        NexusUser previous = current;
        // Compares the user name the server answered with, not the one passed in, and also
        // requires the same server address.
        if (previous != null && previous.name().equals(answer.get("user").getAsString())
                && previous.connection().baseURI().equals(conn.baseURI())) {
            // A login again as the same user (after a password change) renews the session in
            // place, so the stores and projects built at login keep working; no request is in
            // flight meanwhile, so none is sent with the ended session.
            conn.close();
            previous.connection().exclusively(() -> previous.renewSession(answer.get("session").getAsString()));
            return;
        }
        // The new user is set before the previous session closes, so user() is not null during a
        // switch.
        conn.setSession(answer.get("session").getAsString());
        current = new NexusUser(conn, answer.get("user").getAsString(), answer.get("vendor").getAsBoolean());
        if (previous != null) {
            previous.closeSession();
        }
    }

    /** Ends the session (releasing the admin lock if this session holds it). */
    public void logout() {
        NexusUser u = current;
        // Cleared before closing, so loggedIn() is already false while the close runs, and a
        // failing close still leaves nobody logged in.
        current = null;
        if (u != null) {
            u.closeSession();
        }
    }

    public boolean loggedIn() {
        return current != null;
    }

    /** The logged-in user, null when nobody is logged in. */
    public NexusUser user() {
        return current;
    }

    public HttpConnection client() {
        // Throws NullPointerException when nobody is logged in.
        return current.connection();
    }

    /** This client's host as recorded in locks and stage records. */
    public String host() {
        return hostName();
    }

    public String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exc) {
            // Every client whose own name cannot be resolved records the same host, "localhost".
            return "localhost";
        }
    }

    /** The host as the stage and lock records name it, i.e. {@link #hostName()}. */
    public String hostAddress() {
        return hostName();
    }

    /** The privileges of the list the logged-in user does not have. */
    public Privilege[] checkPermissions(Privilege[] required) {
        List<Privilege> held = current.retrievePrivileges();
        List<Privilege> missing = new ArrayList<>();
        for (Privilege p : required) {
            // Keeps the order of required; a privilege listed twice and not held appears twice.
            if (!held.contains(p)) {
                missing.add(p);
            }
        }
        return missing.toArray(new Privilege[0]);
    }

    static List<Privilege> privileges(JsonElement names) {
        List<Privilege> out = new ArrayList<>();
        // The cast throws ClassCastException when names is not a JSON array.
        for (JsonElement e : (JsonArray) names) {
            Privilege p = Privilege.withName(e.getAsString());
            // Names that withName does not resolve give null and are dropped.
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }
}
