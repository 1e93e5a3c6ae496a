// Stand-in server for the client (not the real product server): sessions and users, a
// path-keyed store, locks, usage records, update candidates and seeded read-only resources, over
// HTTP(S) with JSON. It runs no sample processing, and as licence server it always refuses:
// no sample class may be processed, the licence has expired and there is no serial number.
package nexusstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Usage: {@code java -jar nexus-server-7.0.jar --data <dir> [--port 8080]
 * [--admin-password <pw>] [--keystore <file> --keystore-password <pw>] [--s3-id <id> --s3-key <key>]
 * [--vendor <user>]}.
 * The first start with an empty data folder needs --admin-password and creates the user "admin"
 * with every privilege. With --keystore the server answers HTTPS instead of HTTP. --vendor gives
 * the named user the vendor role.
 */
public class NexusServer {
    static final int SERVER_BUILD = 21;
    static final String SERVER_VERSION = "7.0." + SERVER_BUILD;
    static final double MIN_CLIENT_VERSION = 7.0;
    static final int MIN_CLIENT_BUILD = 21;
    static final String SESSION_HEADER = "X-Nexus-Session";
    static final String API = "/nexus/";

    private final Path dataDir;
    private final Path resourcesDir;
    private final Accounts accounts;
    private final Store store = new Store();
    private final Map<String, String> options;

    /** An error answer: HTTP status and JSON body. */
    static final class Failure extends Exception {
        final int status;
        final JsonObject body;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("error", code);
            body.addProperty("message", message);
        }
    }

    NexusServer(Map<String, String> options) throws IOException {
        this.options = options;
        this.dataDir = Paths.get(options.get("data")).toAbsolutePath();
        this.resourcesDir = dataDir.resolve("resources");
        Files.createDirectories(dataDir.resolve("store"));
        Files.createDirectories(dataDir.resolve("updates"));
        this.accounts = new Accounts(dataDir, options.get("admin-password"));
        seedResources();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Unexpected argument " + args[i]);
            }
            options.put(args[i].substring(2), args[i + 1]);
        }
        if (!options.containsKey("data")) {
            System.err.println("usage: NexusServer --data <dir> [--port 8080] [--admin-password <pw>]"
                    + " [--keystore <file> --keystore-password <pw>] [--s3-id <id> --s3-key <key>] [--vendor <user>]");
            System.exit(2);
        }
        // without it the JDK server holds each answer's body back ~40 ms (Nagle vs delayed ACK)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        NexusServer server = new NexusServer(options);
        int port = Integer.parseInt(options.getOrDefault("port", "8080"));
        HttpServer http;
        if (options.containsKey("keystore")) {
            char[] pw = options.getOrDefault("keystore-password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Paths.get(options.get("keystore")))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http = https;
        } else {
            http = HttpServer.create(new InetSocketAddress(port), 0);
        }
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("Nexus server stand-in (build " + SERVER_BUILD + ") on "
                + (options.containsKey("keystore") ? "https" : "http") + " port " + port + ", data in " + server.dataDir);
    }

    // ================================================================== request handling

    /** A request: method, endpoint after /nexus/, query parameters (repeatable), session. */
    static final class Request {
        final HttpExchange exchange;
        final String endpoint;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        Accounts.Session session;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            this.endpoint = path.startsWith(API) ? path.substring(API.length()) : path;
            String q = uri.getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        String param(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(0);
        }

        List<String> all(String name) {
            return params.getOrDefault(name, new ArrayList<>());
        }

        JsonObject body() throws IOException {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        String method() {
            return exchange.getRequestMethod();
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            if (!"login".equals(req.endpoint) && !"info".equals(req.endpoint)) {
                req.session = accounts.session(ex.getRequestHeaders().getFirst(SESSION_HEADER));
                if (req.session == null) {
                    throw new Failure(401, "session", "Not logged in, or the session has ended. Please log in again.");
                }
            }
            if (!route(req)) {
                throw new Failure(404, "unknown", "No such request: " + req.endpoint);
            }
        } catch (Failure f) {
            sendJson(ex, f.status, f.body);
        } catch (Exception exc) {
            exc.printStackTrace();
            JsonObject o = new JsonObject();
            o.addProperty("error", "internal");
            o.addProperty("message", "Server error: " + exc);
            sendJson(ex, 500, o);
        } finally {
            ex.close();
        }
    }

    static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : v.toString());
            }
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private boolean route(Request r) throws Exception {
        HttpExchange ex = r.exchange;
        switch (r.endpoint) {
            case "info":
                sendJson(ex, 200, obj("serverBuild", SERVER_BUILD, "serverVersion", SERVER_VERSION,
                        "minClientVersion", MIN_CLIENT_VERSION, "minClientBuild", MIN_CLIENT_BUILD,
                        "serverTime", System.currentTimeMillis()));
                return true;
            case "login": {
                JsonObject b = r.body();
                Accounts.Session s = accounts.login(str(b, "user"), String.valueOf(str(b, "password")), String.valueOf(str(b, "host")));
                if (s == null) {
                    throw new Failure(401, "input", "Invalid user name or password, or the account is inactive.");
                }
                sendJson(ex, 200, obj("session", s.id, "user", s.user, "vendor", accounts.isVendor(s.user) || s.user.equals(options.get("vendor"))));
                return true;
            }
            case "logout":
                accounts.logout(r.session);
                sendJson(ex, 200, new JsonObject());
                return true;
            case "licence":
                // The licence always refuses: nothing may be processed, it has expired, no serial.
                sendJson(ex, 200, obj("serialNumber", "", "daysUntilExpired", 0, "maxOfKind", 0));
                return true;
            case "s3credentials":
                sendJson(ex, 200, options.containsKey("s3-id")
                        ? obj("id", options.get("s3-id"), "key", options.getOrDefault("s3-key", "")) : new JsonObject());
                return true;
            case "process": {
                JsonArray rejections = new JsonArray();
                for (JsonElement s : r.body().getAsJsonArray("samples")) {
                    rejections.add(s.getAsString() + ": processing refused, the licence does not allow processing this sample.");
                }
                sendJson(ex, 200, obj("rejections", rejections));
                return true;
            }
            default:
                break;
        }
        if (r.endpoint.startsWith("user/") || r.endpoint.startsWith("admin/")) {
            return routeUsers(r);
        }
        if (r.endpoint.startsWith("store/")) {
            return routeStore(r);
        }
        if (r.endpoint.startsWith("lock/")) {
            return routeLocks(r);
        }
        if (r.endpoint.startsWith("usage/")) {
            return routeUsage(r);
        }
        if (r.endpoint.startsWith("update/")) {
            return routeUpdate(r);
        }
        return false;
    }

    // ================================================================== users

    private boolean routeUsers(Request r) throws Exception {
        String me = r.session.user;
        if (r.endpoint.startsWith("admin/users") && !accounts.isAdmin(me)) {
            throw new Failure(403, "forbidden", "Only administrators may manage users.");
        }
        switch (r.endpoint) {
            case "user/privileges":
                sendJson(r.exchange, 200, obj("privileges", accounts.privileges(me), "admin", accounts.isAdmin(me)));
                return true;
            case "user/password": {
                JsonObject b = r.body();
                String pw = str(b, "password");
                if (pw == null || pw.isEmpty()) {
                    throw new Failure(400, "input", "The new password must not be empty.");
                }
                if (!accounts.changePassword(me, String.valueOf(str(b, "current")), pw)) {
                    throw new Failure(400, "input", "The current password is not correct.");
                }
                sendJson(r.exchange, 200, new JsonObject());
                return true;
            }
            case "admin/lock": {
                sendJson(r.exchange, 200, accounts.lockAdmin(r.session));
                return true;
            }
            case "admin/unlock":
                accounts.unlockAdmin(str(r.body(), "user"));
                sendJson(r.exchange, 200, new JsonObject());
                return true;
            case "admin/users":
                sendJson(r.exchange, 200, obj("users", accounts.listUsers()));
                return true;
            case "admin/users/create":
            case "admin/users/update":
            case "admin/users/privileges": {
                JsonObject b = r.body();
                String user = str(b, "user");
                String error;
                if (r.endpoint.endsWith("create")) {
                    error = accounts.createUser(user, str(b, "password"), b.getAsJsonObject("attributes"));
                } else if (r.endpoint.endsWith("update")) {
                    error = accounts.updateUser(user, str(b, "password"), b.getAsJsonObject("attributes"));
                } else {
                    error = accounts.setPrivileges(user, b.getAsJsonArray("privileges"));
                }
                if (error != null) {
                    throw new Failure(400, "input", error);
                }
                sendJson(r.exchange, 200, new JsonObject());
                return true;
            }
            default:
                return false;
        }
    }

    // ================================================================== store

    /** The folder of a namespace: sys, data, proj, user (the session user's own) or res. */
    private Path namespaceRoot(Request r, String ns) throws Failure {
        if (ns == null) {
            throw new Failure(400, "input", "No namespace");
        }
        switch (ns) {
            case "sys":
            case "data":
            case "proj":
                return dataDir.resolve("store").resolve(ns);
            case "user":
                return dataDir.resolve("store").resolve("users").resolve(Store.escape(r.session.user));
            case "res":
                return resourcesDir;
            default:
                throw new Failure(400, "input", "Unknown namespace " + ns);
        }
    }

    private boolean routeStore(Request r) throws Exception {
        String ns = r.param("ns");
        Path node = Store.node(namespaceRoot(r, ns), r.all("seg"));
        String pathText = String.join(":", r.all("seg"));
        boolean readOnly = "res".equals(ns);
        switch (r.endpoint) {
            case "store/stat":
                sendJson(r.exchange, 200, store.stat(node));
                return true;
            case "store/document": {
                sendJson(r.exchange, 200, store.document(node));
                return true;
            }
            case "store/read": {
                if (!Store.hasEntry(node)) {
                    throw new Failure(404, "notfound", "Nothing stored at " + pathText);
                }
                try (SeekableByteChannel data = store.open(node)) {
                    long size = data.size();
                    long offset = r.param("offset") == null ? 0 : Math.min(Long.parseLong(r.param("offset")), size);
                    long length = r.param("length") == null ? size - offset : Math.min(Long.parseLong(r.param("length")), size - offset);
                    r.exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    r.exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
                    if (length > 0) {
                        try (OutputStream out = r.exchange.getResponseBody()) {
                            Store.read(data, offset, length, out);
                        }
                    }
                }
                return true;
            }
            case "store/list":
                sendJson(r.exchange, 200, obj("names", toArray(Store.list(node))));
                return true;
            default:
                break;
        }
        if (readOnly) {
            throw new Failure(403, "forbidden", "The resources are read-only.");
        }
        switch (r.endpoint) {
            case "store/write": {
                boolean ifAbsent = "true".equals(r.param("ifAbsent"));
                long ifVersion = r.param("ifVersion") == null ? -1 : Long.parseLong(r.param("ifVersion"));
                try {
                    long v = store.write(node, r.exchange.getRequestBody(), ifAbsent, ifVersion);
                    sendJson(r.exchange, 200, obj("version", v));
                } catch (Store.Conflict c) {
                    JsonObject err = ifAbsent
                            ? obj("error", "exists", "message", "Already exists: " + pathText, "path", pathText)
                            : obj("error", "stale", "message", "Changed meanwhile: " + pathText, "path", pathText,
                            "expected", ifVersion, "stored", c.stored);
                    sendJson(r.exchange, 409, err);
                }
                return true;
            }
            case "store/delete":
                sendJson(r.exchange, 200, obj("deleted", store.delete(node)));
                return true;
            case "store/copy": {
                Path to = Store.node(namespaceRoot(r, ns), r.all("to"));
                if (!store.copy(node, to)) {
                    throw new Failure(404, "notfound", "Nothing stored at " + pathText);
                }
                sendJson(r.exchange, 200, new JsonObject());
                return true;
            }
            default:
                return false;
        }
    }

    static JsonArray toArray(List<String> names) {
        JsonArray a = new JsonArray();
        names.forEach(a::add);
        return a;
    }

    private boolean routeLocks(Request r) throws Exception {
        JsonObject b = r.body();
        String name = str(b, "name");
        switch (r.endpoint) {
            case "lock/acquire":
                sendJson(r.exchange, 200, accounts.acquire(name, str(b, "user"), String.valueOf(str(b, "host"))));
                return true;
            case "lock/release":
                sendJson(r.exchange, 200, obj("released", accounts.release(name, str(b, "user"))));
                return true;
            case "lock/holder":
                sendJson(r.exchange, 200, accounts.holder(name));
                return true;
            default:
                return false;
        }
    }

    // ================================================================== usage records

    private Path usageFile() {
        return dataDir.resolve("usage.jsonl");
    }

    private synchronized List<JsonObject> usageRecords() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        if (Files.exists(usageFile())) {
            for (String line : Files.readAllLines(usageFile())) {
                if (!line.isBlank()) {
                    out.add(JsonParser.parseString(line).getAsJsonObject());
                }
            }
        }
        return out;
    }

    private boolean routeUsage(Request r) throws Exception {
        switch (r.endpoint) {
            case "usage/record": {
                JsonObject rec = r.body();
                rec.addProperty("started", System.currentTimeMillis());
                synchronized (this) {
                    Files.writeString(usageFile(), rec + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                sendJson(r.exchange, 200, new JsonObject());
                return true;
            }
            case "usage/records": {
                List<JsonObject> recs = usageRecords();
                JsonArray a = new JsonArray();
                for (int i = recs.size() - 1; i >= 0; i--) {
                    a.add(recs.get(i));
                }
                sendJson(r.exchange, 200, obj("records", a));
                return true;
            }
            case "usage/count": {
                // Samples whose last record is a processing of the class, i.e. processed and not deleted since.
                Map<String, String> classOfProcessed = new HashMap<>();
                for (JsonObject rec : usageRecords()) {
                    String sample = rec.get("sample").getAsString();
                    if ("DELETED".equals(rec.get("operation").getAsString())) {
                        classOfProcessed.remove(sample);
                    } else {
                        classOfProcessed.put(sample, rec.get("class").getAsString());
                    }
                }
                String cls = r.param("class");
                long n = classOfProcessed.values().stream().filter(c -> c.equals(cls)).count();
                sendJson(r.exchange, 200, obj("count", n));
                return true;
            }
            default:
                return false;
        }
    }

    // ================================================================== software updates

    /**
     * The candidate is what an operator put in updates/candidate.json
     * ({"versionBuild": "v7.0.22", "readme": "<html>...", "minServerVersion": "7.0.21"}) with the zip
     * as updates/&lt;versionBuild&gt;.zip; updates/state.json records the accepted version and what
     * an administrator decided about each candidate.
     */
    private synchronized JsonObject updateState() throws IOException {
        Path f = dataDir.resolve("updates").resolve("state.json");
        JsonObject state = Files.exists(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : new JsonObject();
        if (!state.has("decisions")) {
            state.add("decisions", new JsonObject());
        }
        return state;
    }

    private synchronized void saveUpdateState(JsonObject state) throws IOException {
        Files.writeString(dataDir.resolve("updates").resolve("state.json"), state.toString());
    }

    private JsonObject candidate() throws IOException {
        Path f = dataDir.resolve("updates").resolve("candidate.json");
        return Files.exists(f) ? JsonParser.parseString(Files.readString(f)).getAsJsonObject() : null;
    }

    private static String withV(String versionBuild) {
        return versionBuild.startsWith("v") ? versionBuild : "v" + versionBuild;
    }

    private static int[] version(String v) {
        String[] parts = v.replaceFirst("^[vV]", "").split("\\.");
        int[] out = new int[3];
        for (int i = 0; i < parts.length && i < 3; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    private static boolean higher(String a, String b) {
        int[] x = version(a);
        int[] y = version(b);
        for (int i = 0; i < 3; i++) {
            if (x[i] != y[i]) {
                return x[i] > y[i];
            }
        }
        return false;
    }

    private JsonObject updateAnswer(JsonObject state, Boolean done) throws IOException {
        // The accepted version is offered to clients only when its update package is there, so a
        // client is never sent to fetch an update that cannot be downloaded.
        Path zip = acceptedZip(state);
        JsonObject out = obj("accepted", zip != null && Files.exists(zip) ? str(state, "accepted") : "");
        JsonObject cand = candidate();
        if (cand != null) {
            String vb = withV(str(cand, "versionBuild"));
            String decided = str(state.getAsJsonObject("decisions"), vb);
            String minServer = str(cand, "minServerVersion");
            out.addProperty("candidate", vb);
            out.addProperty("candidateState", decided == null ? "new" : decided);
            out.addProperty("readme", str(cand, "readme") == null ? "" : str(cand, "readme"));
            out.addProperty("serverUpgradeVersion", minServer != null && higher(minServer, SERVER_VERSION) ? minServer : "");
        }
        if (done != null) {
            out.addProperty("done", done);
        }
        return out;
    }

    private Path acceptedZip(JsonObject state) {
        String accepted = str(state, "accepted");
        return accepted == null ? null : dataDir.resolve("updates").resolve(accepted + ".zip");
    }

    private boolean routeUpdate(Request r) throws Exception {
        JsonObject state = updateState();
        switch (r.endpoint) {
            case "update/state":
                sendJson(r.exchange, 200, updateAnswer(state, null));
                return true;
            case "update/initialize": {
                if (str(state, "accepted") == null) {
                    state.addProperty("accepted", withV(str(r.body(), "versionBuild")));
                    saveUpdateState(state);
                }
                sendJson(r.exchange, 200, updateAnswer(state, true));
                return true;
            }
            case "update/accept":
            case "update/forget": {
                String vb = withV(String.valueOf(str(r.body(), "versionBuild")));
                JsonObject cand = candidate();
                boolean matches = cand != null && withV(str(cand, "versionBuild")).equals(vb);
                if (matches) {
                    boolean accept = r.endpoint.endsWith("accept");
                    state.getAsJsonObject("decisions").addProperty(vb, accept ? "accepted" : "forget");
                    if (accept) {
                        state.addProperty("accepted", vb);
                    }
                    saveUpdateState(state);
                }
                sendJson(r.exchange, 200, updateAnswer(state, matches));
                return true;
            }
            case "update/props": {
                Path zip = acceptedZip(state);
                JsonObject props = new JsonObject();
                if (zip != null && Files.exists(zip)) {
                    props.addProperty("zipMd5", md5(zip));
                }
                sendJson(r.exchange, 200, props);
                return true;
            }
            case "update/zip": {
                Path zip = acceptedZip(state);
                if (zip == null || !Files.exists(zip)) {
                    throw new Failure(404, "notfound", "No update package for the accepted version");
                }
                r.exchange.getResponseHeaders().set("Content-Type", "application/zip");
                r.exchange.sendResponseHeaders(200, Files.size(zip));
                try (OutputStream out = r.exchange.getResponseBody()) {
                    Files.copy(zip, out);
                }
                return true;
            }
            default:
                return false;
        }
    }

    private static String md5(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder b = new StringBuilder();
        for (byte x : md.digest()) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    // ================================================================== seeded resources

    /**
     * Copies the seed resources (classpath folder "seed/", in this module's
     * src/main/resources/seed) into the data folder's resources, adding files not there yet.
     * Each file F becomes the entry of store node F (folder F holding "@data" and "@meta").
     */
    private void seedResources() throws IOException {
        URI location;
        try {
            location = NexusServer.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (java.net.URISyntaxException exc) {
            throw new IOException(exc);
        }
        Path code = Paths.get(location);
        if (Files.isDirectory(code)) {
            Path seed = code.resolve("seed");
            if (Files.isDirectory(seed)) {
                try (Stream<Path> files = Files.walk(seed)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (Files.isRegularFile(f)) {
                            List<String> segs = new ArrayList<>();
                            seed.relativize(f).forEach(p -> segs.add(p.toString()));
                            try (InputStream in = Files.newInputStream(f)) {
                                seedFile(segs, in);
                            }
                        }
                    }
                }
            }
        } else {
            try (JarFile jar = new JarFile(code.toFile())) {
                for (JarEntry e : java.util.Collections.list(jar.entries())) {
                    if (e.getName().startsWith("seed/") && !e.isDirectory()) {
                        List<String> segs = new ArrayList<>(List.of(e.getName().substring("seed/".length()).split("/")));
                        try (InputStream in = jar.getInputStream(e)) {
                            seedFile(segs, in);
                        }
                    }
                }
            }
        }
    }

    private void seedFile(List<String> segments, InputStream in) throws IOException {
        Path node = Store.node(resourcesDir, segments);
        if (!Store.hasEntry(node)) {
            try {
                store.write(node, in, true, -1);
            } catch (Store.Conflict ignored) {
                // Already there: the data folder's copy wins.
            }
        }
    }
}
