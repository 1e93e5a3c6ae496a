package bd.dbentities.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.dataaccess.http.HttpConnection;
import bd.dbentities.io.PathExistsException;
import bd.domainentities.core.StaleVersionException;
import scala.Option;

/**
 * A path-keyed store on the server. Each path may hold an entry (bytes: a small text/JSON
 * document or a large file) with a version that every write increments, and may have child
 * paths. Writes can be unconditional, create-if-absent ({@link PathExistsException}) or
 * at-a-version ({@link StaleVersionException}). Reads can take a byte range.
 * <p>
 * A store is a namespace on the server ("sys", "user" (the logged-in user's own), "proj:&lt;name&gt;",
 * "data", "res") plus a root path inside it; {@link #sub(Path)} gives a store rooted deeper, and
 * all paths passed in are relative to this store's root.
 */
public class DataStore {
    private final HttpConnection conn;
    private final String namespace;
    private final Path root;

    public DataStore(HttpConnection conn, String namespace, Path root) {
        this.conn = conn;
        this.namespace = namespace;
        this.root = root;
    }

    public String namespace() {
        return namespace;
    }

    public Path root() {
        return root;
    }

    /** The store of the namespace ns on the same server, at its root. */
    public DataStore inNamespace(String ns) {
        // Drops this store's root. The new store starts at the top of namespace ns.
        return new DataStore(conn, ns, Path.root());
    }

    /** A store over the same namespace rooted at root:path. */
    public DataStore sub(Path path) {
        // Roots compose: sub(a).sub(b) is rooted at root:a:b.
        return new DataStore(conn, namespace, root.child(path));
    }

    /** Request parameters naming the namespace and each segment of root:path. */
    private Object[] params(Path path, Object... more) {
        // Example: root a/b and path c give ns=<namespace>, seg=a, seg=b, seg=c. The extra
        // arguments in more are appended as they are, as name/value pairs.
        Path full = root.child(path);
        List<Object> p = new ArrayList<>();
        p.add("ns");
        p.add(namespace);
        for (String s : full.segments()) {
            p.add("seg");
            p.add(s);
        }
        Collections.addAll(p, more);
        return p.toArray();
    }

    // ---------------------------------------------------------------- entries

    /** What the server knows of a stored entry. */
    public static final class Entry {
        private final long version;
        private final long size;

        public Entry(long version, long size) {
            this.version = version;
            this.size = size;
        }

        /** Starts at 1 when the entry is created, +1 on each write. */
        public long version() {
            return version;
        }

        public long size() {
            return size;
        }
    }

    /** The entry at path, None if there is none (a path with only children has no entry). */
    public Option<Entry> stat(Path path) {
        JsonObject o = conn.get("store/stat", params(path)).getAsJsonObject();
        if (!o.get("exists").getAsBoolean()) {
            return Option.empty();
        }
        return Option.apply(new Entry(o.get("version").getAsLong(), o.get("size").getAsLong()));
    }

    /** True if path holds an entry or has children. */
    public boolean exists(Path path) {
        JsonObject o = conn.get("store/stat", params(path)).getAsJsonObject();
        // Unlike stat, this is also true for a path that has only children.
        return o.get("exists").getAsBoolean() || o.get("children").getAsBoolean();
    }

    /** The entry's version, 0 if absent. */
    public long version(Path path) {
        Option<Entry> e = stat(path);
        // The 0 for an absent entry is the value putDocumentAtVersion takes as "only if absent",
        // so a read-then-write cycle also works for new entries.
        return e.isDefined() ? e.get().version() : 0L;
    }

    /** The server's current time, epoch milliseconds. */
    public long serverTime() {
        return conn.get("info").getAsJsonObject().get("serverTime").getAsLong();
    }

    // ---------------------------------------------------------------- reading

    /** The whole entry as a stream (close it), None if absent. */
    public Option<InputStream> openStream(Path path) {
        // Makes two requests, one to stat and one to read.
        if (stat(path).isEmpty()) {
            return Option.empty();
        }
        return Option.apply(conn.getStream("store/read", params(path)));
    }

    /**
     * The entry as content to read (each {@link Streamable#inputStream()} opens a new download),
     * None if absent.
     */
    public Option<Outputable> stream(final Path path) {
        // Existence is checked once, here. Each later inputStream() downloads the entry as it is
        // at that time.
        if (stat(path).isEmpty()) {
            return Option.empty();
        }
        return Option.apply(new Streamable() {
            public InputStream inputStream() {
                return conn.getStream("store/read", params(path));
            }

            public void release() {
                // Nothing is held until the content is opened.
            }
        });
    }

    /** length bytes from offset (fewer at the end of the entry); the entry must exist. */
    public InputStream openRange(Path path, long offset, long length) {
        // Does no stat first. Offset and length go as extra parameters.
        return conn.getStream("store/read", params(path, "offset", offset, "length", length));
    }

    public Option<byte[]> getBytes(Path path) {
        Option<InputStream> in = openStream(path);
        if (in.isEmpty()) {
            return Option.empty();
        }
        // Loads the whole entry into memory. The stream is closed even when reading fails, and
        // IOException is rethrown unchecked.
        try (InputStream s = in.get()) {
            return Option.apply(s.readAllBytes());
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /** The entry as UTF-8 text, None if absent. */
    public Option<String> getDocument(Path path) {
        Option<byte[]> b = getBytes(path);
        // The same UTF-8 is used by the put methods, so text round-trips.
        return b.isEmpty() ? Option.empty() : Option.apply(new String(b.get(), StandardCharsets.UTF_8));
    }

    /** A document with the version it was read at (for a later {@link #putDocumentAtVersion}). */
    public static final class Versioned {
        private final String text;
        private final long version;

        public Versioned(String text, long version) {
            this.text = text;
            this.version = version;
        }

        public String text() {
            return text;
        }

        public long version() {
            return version;
        }
    }

    public Option<Versioned> getVersioned(Path path) {
        // One request returns the text and its version together, so the version belongs to exactly
        // this text.
        JsonObject o = conn.get("store/document", params(path)).getAsJsonObject();
        if (!o.get("exists").getAsBoolean()) {
            return Option.empty();
        }
        return Option.apply(new Versioned(o.get("text").getAsString(), o.get("version").getAsLong()));
    }

    /** The document parsed from JSON with Gson, None if absent. */
    public <T> Option<T> getJson(Path path, Type type) {
        Option<String> d = getDocument(path);
        // A document holding JSON null also comes back as None, because Option.apply(null) is
        // None.
        return d.isEmpty() ? Option.empty() : Option.apply(HttpConnection.GSON.<T>fromJson(d.get(), type));
    }

    // ---------------------------------------------------------------- writing

    private long write(Path path, InputStream in, long length, Object... mode) {
        // The mode arrives as name/value pairs. The returned version is the server's count after
        // this write.
        return conn.put("store/write", in, length, params(path, mode)).getAsJsonObject().get("version").getAsLong();
    }

    /** Writes (creates or replaces) the entry; returns its new version. */
    public long putDocument(Path path, String text) {
        // The length is in bytes, not chars. "é" is 1 char but 2 bytes.
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return write(path, new ByteArrayInputStream(b), b.length);
    }

    /** Creates the entry; throws {@link PathExistsException} if it exists. Returns 1. */
    public long putDocumentIfAbsent(Path path, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return write(path, new ByteArrayInputStream(b), b.length, "ifAbsent", "true");
    }

    /**
     * Replaces the entry only if it is still at version (0: only if absent); throws
     * {@link StaleVersionException} otherwise. Returns the new version.
     */
    public long putDocumentAtVersion(Path path, String text, long version) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        return write(path, new ByteArrayInputStream(b), b.length, "ifVersion", version);
    }

    /** Writes value as JSON (Gson). */
    public long putJson(Path path, Object value) {
        return putDocument(path, HttpConnection.GSON.toJson(value));
    }

    public long putFile(Path path, File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The file's current length is sent as the content length while the file is streamed.
            // The file is closed afterwards.
            return write(path, in, file.length());
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    // ---------------------------------------------------------------- tree

    /** Names of the children of path (sorted), empty if none. */
    public List<String> list(Path path) {
        JsonArray a = conn.get("store/list", params(path)).getAsJsonObject().getAsJsonArray("names");
        List<String> names = new ArrayList<>(a.size());
        for (JsonElement e : a) {
            names.add(e.getAsString());
        }
        return names;
    }

    /** Deletes the entry and everything below path; false if nothing was there. */
    public boolean delete(Path path) {
        return conn.delete("store/delete", params(path)).getAsJsonObject().get("deleted").getAsBoolean();
    }

    /**
     * Copies the entry and everything below from to to (both relative to this store), replacing
     * what is at to.
     */
    public void copy(Path from, Path to) {
        // Source segments go as "seg" and target segments as "to". Both are under this store's
        // root.
        List<Object> p = new ArrayList<>(java.util.Arrays.asList(params(from)));
        for (String s : root.child(to).segments()) {
            p.add("to");
            p.add(s);
        }
        // The body is null. The whole request is carried in the parameters.
        conn.post("store/copy", null, p.toArray());
    }

    // ---------------------------------------------------------------- locks

    /**
     * Takes the named lock on path for user at host. Returns an empty map when the lock is now
     * held by this user and host (also if it already was), otherwise the holder as {user, host}.
     */
    public Map<String, String> tryLock(Path path, String user, String host) {
        // An empty map means this user and host hold the lock now.
        JsonObject o = conn.post("lock/acquire", lockBody(path, user, host)).getAsJsonObject();
        return toMap(o);
    }

    /** Releases the lock if user holds it (user null: whoever holds it); true if it was released. */
    public boolean unlock(Path path, String user) {
        // A null user leaves the field out, so whoever holds the lock is released.
        return conn.post("lock/release", lockBody(path, user, null)).getAsJsonObject().get("released").getAsBoolean();
    }

    /** The holder of the lock on path as {user, host}, None if free. */
    public Option<Map<String, String>> lockHolder(Path path) {
        Map<String, String> m = toMap(conn.post("lock/holder", lockBody(path, null, null)).getAsJsonObject());
        // An empty holder map means the lock is free.
        return m.isEmpty() ? Option.empty() : Option.apply(m);
    }

    private JsonObject lockBody(Path path, String user, String host) {
        JsonObject o = new JsonObject();
        // The lock name joins the namespace and the full path with "|", the same text toString
        // gives. Locks are therefore distinct per namespace and per full path.
        o.addProperty("name", namespace + "|" + root.child(path));
        if (user != null) {
            o.addProperty("user", user);
        }
        if (host != null) {
            o.addProperty("host", host);
        }
        return o;
    }

    private static Map<String, String> toMap(JsonObject o) {
        Map<String, String> m = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            m.put(e.getKey(), e.getValue().getAsString());
        }
        return m;
    }

    @Override
    public String toString() {
        return namespace + "|" + root;
    }
}
