// Stand-in server: user accounts, sessions and locks.
package nexusstub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Users (kept in users.json: salted PBKDF2 password hash, attributes, privileges), the sessions
 * of logged-in users (in memory), the admin lock (bound to one session) and the named locks of
 * the store (kept in locks.json).
 */
class Accounts {
    static final String ADMIN = "admin";
    static final String ADMIN_PRIVILEGE = "admin_operations";
    static final String[] ALL_PRIVILEGES = {
            "admin_operations", "upload_samples", "process_samples", "delete_samples", "edit_events", "edit_notes",
            "edit_factors", "edit_variant_interpretation", "edit_sample_view", "lock_samples", "submit_to_kb",
            "approve_kb_submissions", "delete_kb_entries"
    };

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A logged-in user's session. */
    static final class Session {
        final String id;
        final String user;
        final String host;

        Session(String id, String user, String host) {
            this.id = id;
            this.user = user;
            this.host = host;
        }
    }

    private final Path usersFile;
    private final Path locksFile;
    private final Map<String, JsonObject> users = new TreeMap<>();
    private final Map<String, JsonObject> locks = new TreeMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private Session adminLockHolder;

    Accounts(Path dataDir, String adminPassword) throws IOException {
        usersFile = dataDir.resolve("users.json");
        locksFile = dataDir.resolve("locks.json");
        if (Files.exists(usersFile)) {
            JsonObject all = JsonParser.parseString(Files.readString(usersFile)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                users.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        } else {
            if (adminPassword == null || adminPassword.isEmpty()) {
                throw new IllegalArgumentException("First start: --admin-password is required to create the admin user");
            }
            JsonObject admin = newUser(adminPassword);
            admin.getAsJsonObject("attributes").addProperty("realname", "Administrator");
            JsonArray privs = new JsonArray();
            for (String p : ALL_PRIVILEGES) {
                privs.add(p);
            }
            admin.add("privileges", privs);
            users.put(ADMIN, admin);
            saveUsers();
        }
        if (Files.exists(locksFile)) {
            JsonObject all = JsonParser.parseString(Files.readString(locksFile)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                locks.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
    }

    private static JsonObject newUser(String password) {
        JsonObject u = new JsonObject();
        setPassword(u, password);
        JsonObject attrs = new JsonObject();
        attrs.addProperty("status", "0");
        u.add("attributes", attrs);
        u.add("privileges", new JsonArray());
        u.addProperty("vendor", false);
        return u;
    }

    private static void setPassword(JsonObject user, String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        user.addProperty("salt", Base64.getEncoder().encodeToString(salt));
        user.addProperty("hash", hash(password, salt));
    }

    private static String hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 256);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (GeneralSecurityException exc) {
            throw new IllegalStateException(exc);
        }
    }

    private static boolean passwordMatches(JsonObject user, String password) {
        byte[] salt = Base64.getDecoder().decode(user.get("salt").getAsString());
        return java.security.MessageDigest.isEqual(
                hash(password, salt).getBytes(), user.get("hash").getAsString().getBytes());
    }

    private void saveUsers() throws IOException {
        JsonObject all = new JsonObject();
        users.forEach(all::add);
        write(usersFile, GSON.toJson(all));
    }

    private void saveLocks() throws IOException {
        JsonObject all = new JsonObject();
        locks.forEach(all::add);
        write(locksFile, GSON.toJson(all));
    }

    private static void write(Path file, String text) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, text);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    // ------------------------------------------------------------------ sessions

    /** A new session, or null if the name and password do not match an active user. */
    synchronized Session login(String name, String password, String host) {
        JsonObject u = users.get(name);
        if (u == null || !passwordMatches(u, password) || "1".equals(attr(u, "status"))) {
            return null;
        }
        byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        Session s = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(token), name, host);
        sessions.put(s.id, s);
        return s;
    }

    synchronized void logout(Session s) {
        sessions.remove(s.id);
        if (adminLockHolder == s) {
            adminLockHolder = null;
        }
    }

    Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    boolean isVendor(String name) {
        return users.get(name).get("vendor").getAsBoolean();
    }

    synchronized JsonArray privileges(String name) {
        return users.get(name).getAsJsonArray("privileges").deepCopy();
    }

    synchronized boolean isAdmin(String name) {
        return privileges(name).contains(new com.google.gson.JsonPrimitive(ADMIN_PRIVILEGE));
    }

    /** False if the current password is wrong. */
    synchronized boolean changePassword(String name, String current, String password) throws IOException {
        JsonObject u = users.get(name);
        if (!passwordMatches(u, current)) {
            return false;
        }
        setPassword(u, password);
        saveUsers();
        return true;
    }

    // ------------------------------------------------------------------ administration

    synchronized JsonArray listUsers() {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonObject> e : users.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("user", e.getKey());
            o.add("attributes", e.getValue().getAsJsonObject("attributes").deepCopy());
            o.add("privileges", e.getValue().getAsJsonArray("privileges").deepCopy());
            out.add(o);
        }
        return out;
    }

    /** Returns an error message, or null when created. */
    synchronized String createUser(String name, String password, JsonObject attributes) throws IOException {
        if (name == null || !name.matches("[A-Za-z0-9_.@-]+")) {
            return "User names may contain only letters, digits and . _ @ -";
        }
        if (users.containsKey(name)) {
            return "User " + name + " already exists";
        }
        if (password == null || password.isEmpty()) {
            return "A password is required";
        }
        JsonObject u = newUser(password);
        mergeAttributes(u, attributes);
        users.put(name, u);
        saveUsers();
        return null;
    }

    /** Returns an error message, or null when updated. The password is kept when null. */
    synchronized String updateUser(String name, String password, JsonObject attributes) throws IOException {
        JsonObject u = users.get(name);
        if (u == null) {
            return "No user " + name;
        }
        if (password != null) {
            setPassword(u, password);
        }
        mergeAttributes(u, attributes);
        saveUsers();
        return null;
    }

    private static void mergeAttributes(JsonObject user, JsonObject attributes) {
        if (attributes != null) {
            for (Map.Entry<String, JsonElement> e : attributes.entrySet()) {
                user.getAsJsonObject("attributes").add(e.getKey(), e.getValue());
            }
        }
    }

    /** Replaces the privileges (the admin account always keeps admin_operations). */
    synchronized String setPrivileges(String name, JsonArray privileges) throws IOException {
        JsonObject u = users.get(name);
        if (u == null) {
            return "No user " + name;
        }
        JsonArray p = new JsonArray();
        for (String known : ALL_PRIVILEGES) {
            if (privileges.contains(new com.google.gson.JsonPrimitive(known))
                    || (ADMIN.equals(name) && ADMIN_PRIVILEGE.equals(known))) {
                p.add(known);
            }
        }
        u.add("privileges", p);
        saveUsers();
        return null;
    }

    private static String attr(JsonObject user, String key) {
        JsonElement v = user.getAsJsonObject("attributes").get(key);
        return v == null ? null : v.getAsString();
    }

    // ------------------------------------------------------------------ locks

    /** Takes the admin lock for the session: empty if taken (or already held), else the holder. */
    synchronized JsonObject lockAdmin(Session s) {
        JsonObject out = new JsonObject();
        if (adminLockHolder != null && adminLockHolder != s && sessions.containsKey(adminLockHolder.id)) {
            out.addProperty("user", adminLockHolder.user);
            out.addProperty("host", adminLockHolder.host);
        } else {
            adminLockHolder = s;
        }
        return out;
    }

    synchronized void unlockAdmin(String user) {
        if (adminLockHolder != null && adminLockHolder.user.equals(user)) {
            adminLockHolder = null;
        }
    }

    /** Takes the named lock: empty if taken (or already held by user at host), else the holder. */
    synchronized JsonObject acquire(String name, String user, String host) throws IOException {
        JsonObject holder = locks.get(name);
        if (holder != null && !(holder.get("user").getAsString().equals(user) && holder.get("host").getAsString().equals(host))) {
            return holder.deepCopy();
        }
        JsonObject h = new JsonObject();
        h.addProperty("user", user);
        h.addProperty("host", host);
        locks.put(name, h);
        saveLocks();
        return new JsonObject();
    }

    /** Releases the lock if user (null: anyone) holds it. */
    synchronized boolean release(String name, String user) throws IOException {
        JsonObject holder = locks.get(name);
        if (holder == null || (user != null && !holder.get("user").getAsString().equals(user))) {
            return false;
        }
        locks.remove(name);
        saveLocks();
        return true;
    }

    synchronized JsonObject holder(String name) {
        JsonObject h = locks.get(name);
        return h == null ? new JsonObject() : h.deepCopy();
    }
}
