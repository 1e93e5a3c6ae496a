package bd.dbentities.core;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.dataaccess.http.HttpConnection;
import bd.domainentities.core.NexusUser;
import scala.collection.JavaConversions;

/**
 * Administration on the server: the admin lock (one administrator session at a time) and the
 * user accounts. User changes need the admin_operations privilege; the server refuses them
 * otherwise with a {@link bd.dbentities.io.UserInputException}.
 */
public class AdminStore {
    private final HttpConnection conn;

    public AdminStore(HttpConnection conn) {
        this.conn = conn;
    }

    /** Whether the logged-in user is an administrator (holds admin_operations). */
    public boolean isAdmin() {
        // A reply without a boolean "admin" field throws instead of returning false.
        return conn.get("user/privileges").getAsJsonObject().get("admin").getAsBoolean();
    }

    /**
     * Takes the admin lock for this session. Empty map: acquired. Otherwise {user, host} of the
     * session holding it (which may be an earlier session of the same user and host).
     */
    public scala.collection.immutable.Map<String, String> lockAdminFunctions(String user) {
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        // The lock records this machine's host name, so a refused caller can see where the holding
        // session runs.
        body.addProperty("host", NexusUser.hostName());
        JsonObject holder = conn.post("admin/lock", body).getAsJsonObject();
        // Each field of the reply becomes one entry. An empty reply object means the lock was
        // acquired.
        scala.collection.immutable.Map<String, String> out = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, JsonElement> e : holder.entrySet()) {
            out = out.$plus(new scala.Tuple2<>(e.getKey(), e.getValue().getAsString()));
        }
        return out;
    }

    /** Releases the admin lock if user holds it. */
    public void unlockAdminFunctions(String user) {
        JsonObject body = new JsonObject();
        body.addProperty("user", user);
        // The server reply is ignored, so this gives no sign of whether a lock was released.
        conn.post("admin/unlock", body);
    }

    /**
     * Creates a user with the attributes ({@link NexusUser#REALNAME()}, EMAIL, STATUS) and no
     * privileges; an existing or invalid name throws UserInputException.
     */
    public void createUser(String name, String password, scala.collection.Map<String, String> attributes) {
        // Shares userBody with updateUser, so a null or empty password is omitted here too.
        conn.post("admin/users/create", userBody(name, password, attributes));
    }

    /** Updates a user's attributes, and the password unless it is null or empty. */
    public void updateUser(String name, String password, scala.collection.Map<String, String> attributes) {
        conn.post("admin/users/update", userBody(name, password, attributes));
    }

    private static JsonObject userBody(String name, String password, scala.collection.Map<String, String> attributes) {
        JsonObject body = new JsonObject();
        body.addProperty("user", name);
        // Omitting the field is what lets updateUser keep the current password.
        if (password != null && !password.isEmpty()) {
            body.addProperty("password", password);
        }
        JsonObject attrs = new JsonObject();
        // Attributes are sent as a nested object, with keys and values as given.
        for (Map.Entry<String, String> e : JavaConversions.mapAsJavaMap(attributes).entrySet()) {
            attrs.addProperty(e.getKey(), e.getValue());
        }
        body.add("attributes", attrs);
        return body;
    }
}
