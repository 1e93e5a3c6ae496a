package bd.dbentities.core;

import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.common.io.Outputable;
import bd.common.io.Streamable;
import bd.dataaccess.http.HttpConnection;
import scala.Option;

/**
 * Client software updates as the server offers them: the accepted version-build that every
 * client should run, and the latest candidate (with its readme) an administrator may accept or
 * forget. Candidate states: "new", "forget", "accepted", or "none" without a candidate.
 */
public class SoftwareUpdateClient {
    private final HttpConnection conn;

    public SoftwareUpdateClient(HttpConnection conn) {
        this.conn = conn;
    }

    /** The update state as the server has it now. */
    private JsonObject state() {
        // Each call makes a new request, so two getters called one after the other may see
        // different server states.
        return conn.get("update/state").getAsJsonObject();
    }

    private JsonObject post(String endpoint, JsonObject body) {
        return conn.post(endpoint, body).getAsJsonObject();
    }

    /**
     * A missing key or a JSON null both give "".
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Records the running client's version-build as the accepted one if none is accepted yet. */
    public void initializeVersionBuild(String versionBuild) {
        JsonObject body = new JsonObject();
        body.addProperty("versionBuild", versionBuild);
        post("update/initialize", body);
    }

    /** The accepted version-build ("v7.0.21"), "" if none. */
    public String getAcceptedVersionBuild() {
        return str(state(), "accepted");
    }

    public String getLastCandidateVersionBuild() {
        return str(state(), "candidate");
    }

    public String getCandidateState() {
        String s = str(state(), "candidateState");
        // An absent or empty state is reported as "none".
        return s.isEmpty() ? "none" : s;
    }

    public boolean hasNewCandidate() {
        return "new".equals(getCandidateState());
    }

    /** The server version the candidate needs when the server is older, else "". */
    public String serverUpgradeVersion() {
        return str(state(), "serverUpgradeVersion");
    }

    /** Makes the candidate the accepted version; true if it was. */
    public boolean accept() {
        JsonObject body = new JsonObject();
        // The candidate is read in one request and accepted in a second. The server's "done" flag
        // tells whether the accept took effect.
        body.addProperty("versionBuild", getLastCandidateVersionBuild());
        // Throws if the response has no "done" field.
        return post("update/accept", body).get("done").getAsBoolean();
    }

    /** Marks the candidate as not to be offered again; true if it was. */
    public boolean forgetCandidate(String versionBuild) {
        JsonObject body = new JsonObject();
        body.addProperty("versionBuild", versionBuild);
        return post("update/forget", body).get("done").getAsBoolean();
    }

    /** The candidate's readme (HTML). */
    public String readmeText() {
        return str(state(), "readme");
    }

    /** The candidate's readme read anew from the server. */
    public String freshReadmeText() {
        return readmeText();
    }

    /** Properties of the accepted update, e.g. "zipMd5". */
    public scala.collection.immutable.Map<String, String> currentProps() {
        JsonObject props = conn.get("update/props").getAsJsonObject();
        // Built by adding one pair at a time to an immutable map. A value that is not a JSON
        // primitive makes getAsString throw.
        scala.collection.immutable.Map<String, String> out = scala.collection.immutable.Map$.MODULE$.empty();
        for (Map.Entry<String, JsonElement> e : props.entrySet()) {
            out = out.$plus(new scala.Tuple2<>(e.getKey(), e.getValue().getAsString()));
        }
        return out;
    }

    /** The zip updating a client at fromVersionBuild to the accepted version, None if none. */
    public Option<Outputable> streamUpdate(final String fromVersionBuild) {
        // No "zipMd5" property means there is no accepted update to download, so the result is
        // None.
        if (!conn.get("update/props").getAsJsonObject().has("zipMd5")) {
            return Option.empty();
        }
        // The download starts only when inputStream() is called, and a new request is made on each
        // call.
        return Option.apply(new Streamable() {
            public java.io.InputStream inputStream() {
                return conn.getStream("update/zip", "from", fromVersionBuild);
            }

            public void release() {
                // Nothing is held until the content is opened.
            }
        });
    }
}
