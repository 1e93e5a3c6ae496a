/*
 * Wraps one Apache HttpClient, together with a base URI and an optional session token, to call the
 * server's JSON API under /nexus/. Each public request helper builds its URI from name/value pairs
 * and sends through execute. execute holds the shared read lock while send attaches the session
 * header and turns any status of 300 or more into an exception decoded from the error body. json
 * then reads the answer and closes the response. exclusively takes the write lock, so a change
 * such as a new session waits for sends in flight and holds new ones back; getStream instead hands
 * the open response to its caller.
 */
package bd.dataaccess.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import bd.dbentities.io.FailedHttpConnection;
import bd.dbentities.io.PathExistsException;
import bd.dbentities.io.UserInputException;
import bd.domainentities.core.StaleVersionException;
import bd.domainentities.core.WriteDeniedException;

/**
 * One HTTP(S) session with the server: base URI, the session token the login returned, and the
 * JSON request helpers the stores use. Server errors arrive as {"error": code, "message": text}
 * and are turned into the exceptions the client expects.
 */
public class HttpConnection {
    /**
     * Sent with every request while a session token is set.
     */
    public static final String SESSION_HEADER = "X-Nexus-Session";
    /**
     * Prefix of every endpoint path that uri builds.
     */
    public static final String API = "/nexus/";

    public static final Gson GSON = new Gson();

    /**
     * Read only when a connection is opened, so setUserAgent affects connections opened
     * afterwards, not existing ones.
     */
    private static String userAgent = "Nexus";

    private final URI baseURI;
    private final CloseableHttpClient client;
    /**
     * Volatile so that a token set on one thread is seen by the next send on any thread; null
     * sends no session header.
     */
    private volatile String session;
    /** Held (shared) by each request while it is sent and answered, and alone by a session change. */
    private final ReentrantReadWriteLock requests = new ReentrantReadWriteLock();

    private HttpConnection(URI baseURI, CloseableHttpClient client) {
        this.baseURI = baseURI;
        this.client = client;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /**
     * A connection to protocol://host:port (no request is made yet).
     */
    public static HttpConnection open(SharedConfig config, String protocol, String host, int port)
            throws URISyntaxException, IOException {
        // The path "/" is only a starting point; uri replaces it with API plus the endpoint.
        URI base = new URIBuilder().setScheme(protocol).setHost(host).setPort(port).setPath("/").build();
        HttpClientBuilder builder = HttpClients.custom().setUserAgent(userAgent);
        // Only HTTPS gets the SSL context from the shared config; any other scheme keeps the
        // builder's defaults.
        if ("https".equalsIgnoreCase(protocol)) {
            try {
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(config.sslContext(), new DefaultHostnameVerifier()));
            } catch (GeneralSecurityException exc) {
                // Wraps the checked security failure in the IOException this method already
                // declares.
                throw new IOException("Cannot set up HTTPS: " + exc.getMessage(), exc);
            }
        }
        return new HttpConnection(base, builder.build());
    }

    public URI baseURI() {
        return baseURI;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Reads params as name, value pairs: endpoint "files" with ("path", "a", "rev", null) gives
     * /nexus/files?path=a, because a null value drops its pair and an odd trailing name is
     * ignored.
     */
    private URI uri(String endpoint, Object... params) {
        try {
            URIBuilder b = new URIBuilder(baseURI).setPath(API + endpoint);
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (params[i + 1] != null) {
                    b.addParameter(params[i].toString(), params[i + 1].toString());
                }
            }
            return b.build();
        } catch (URISyntaxException exc) {
            // Rethrown unchecked so the request helpers need not declare URISyntaxException.
            throw new IllegalArgumentException(exc);
        }
    }

    /** Runs the change (e.g. of the session) once no request is in flight, holding new ones back meanwhile. */
    public void exclusively(Runnable change) {
        requests.writeLock().lock();
        try {
            change.run();
        } finally {
            requests.writeLock().unlock();
        }
    }

    /**
     * The read lock lets requests run side by side but not alongside exclusively. It is held only
     * until client.execute returns the response, so the body is read after the lock is released.
     */
    private CloseableHttpResponse execute(HttpRequestBase req) {
        requests.readLock().lock();
        try {
            return send(req);
        } finally {
            requests.readLock().unlock();
        }
    }

    private CloseableHttpResponse send(HttpRequestBase req) {
        // The token is read here for each request, so a session changed under exclusively applies
        // to every later request.
        if (session != null) {
            req.setHeader(SESSION_HEADER, session);
        }
        try {
            CloseableHttpResponse resp = client.execute(req);
            int status = resp.getStatusLine().getStatusCode();
            // Any status from 300 up becomes an exception. The finally closes the response before
            // the exception leaves, releasing its connection.
            if (status >= 300) {
                try {
                    throw toException(status, resp);
                } finally {
                    resp.close();
                }
            }
            return resp;
        } catch (HttpHostConnectException exc) {
            throw new FailedHttpConnection(exc);
        } catch (IOException exc) {
            // Other I/O failures leave unchecked, including a failure to read the error body in
            // toException.
            throw new UncheckedIOException(exc);
        }
    }

    /**
     * Reads the body as UTF-8 JSON of the form {"error", "message", ...}; the error code picks the
     * exception and the extra fields it needs, for example path, expected and stored for "stale".
     */
    private RuntimeException toException(int status, HttpResponse resp) throws IOException {
        String text = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), StandardCharsets.UTF_8);
        JsonObject err;
        try {
            err = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException notJson) {
            // A body that is not a JSON object, including an empty one, yields the status and the
            // raw text instead.
            return new ServerException("Server error " + status + ": " + text);
        }
        // A missing code falls through to the default case, and a missing message falls back to
        // "Server error <status>".
        String code = err.has("error") ? err.get("error").getAsString() : "";
        String message = err.has("message") ? err.get("message").getAsString() : ("Server error " + status);
        switch (code) {
            case "exists":
                return new PathExistsException(err.get("path").getAsString());
            case "stale":
                return new StaleVersionException(err.get("path").getAsString(),
                        err.get("expected").getAsLong(), err.get("stored").getAsLong());
            case "denied":
                return new WriteDeniedException(err.get("user").getAsString(), err.get("host").getAsString());
            // Bad input, session problems and refused access all become a UserInputException
            // carrying the server's message.
            case "input":
            case "session":
            case "forbidden":
                return new UserInputException(message);
            default:
                return new ServerException(message);
        }
    }

    /**
     * The try-with-resources closes the response however parsing ends, releasing its connection;
     * an empty body gives JsonNull rather than a parse error.
     */
    private static JsonElement json(CloseableHttpResponse resp) {
        try (CloseableHttpResponse r = resp) {
            HttpEntity e = r.getEntity();
            String text = e == null ? "" : EntityUtils.toString(e, StandardCharsets.UTF_8);
            return text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /** GET an endpoint answering JSON; params are name, value pairs (null values are left out). */
    public JsonElement get(String endpoint, Object... params) {
        return json(execute(new HttpGet(uri(endpoint, params))));
    }

    /** POST a JSON body (null for none) and read the JSON answer. */
    public JsonElement post(String endpoint, JsonElement body, Object... params) {
        HttpPost req = new HttpPost(uri(endpoint, params));
        // Without a body the POST is sent with no entity.
        if (body != null) {
            req.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        }
        return json(execute(req));
    }

    public JsonElement delete(String endpoint, Object... params) {
        return json(execute(new HttpDelete(uri(endpoint, params))));
    }

    /** PUT raw bytes from a stream (length -1 if unknown) and read the JSON answer. */
    public JsonElement put(String endpoint, InputStream body, long length, Object... params) {
        HttpPut req = new HttpPut(uri(endpoint, params));
        // A length of -1 marks the stream's length as unknown to the client.
        req.setEntity(new InputStreamEntity(body, length, ContentType.APPLICATION_OCTET_STREAM));
        return json(execute(req));
    }

    /**
     * GET raw bytes; the returned stream must be closed, which releases the connection.
     */
    public InputStream getStream(String endpoint, Object... params) {
        // The response stays open after this method returns. Only the returned stream's close
        // releases it, so callers must close the stream even when they stop reading early.
        final CloseableHttpResponse resp = execute(new HttpGet(uri(endpoint, params)));
        try {
            return new FilterInputStream(resp.getEntity().getContent()) {
                @Override
                public void close() throws IOException {
                    // Closes the content first and the response in the finally, so the response is
                    // closed even if closing the content throws.
                    try {
                        super.close();
                    } finally {
                        resp.close();
                    }
                }
            };
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /**
     * Closes the underlying client, which every request of this connection goes through.
     */
    public void close() {
        try {
            client.close();
        } catch (IOException exc) {
            throw new UncheckedIOException(exc);
        }
    }

    /**
     * A server answer with an error not mapped to a more specific exception.
     */
    public static class ServerException extends RuntimeException {
        /**
         * Carries the server's message, or the status and raw body when the error body was not
         * JSON.
         */
        public ServerException(String message) {
            super(message);
        }
    }
}
