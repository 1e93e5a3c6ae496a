package bd.dbentities.query;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.dataaccess.http.HttpConnection;
import bd.dbentities.S3Credentials;
import scala.Enumeration;
import scala.Option;

/**
 * Server-level queries of a session: the server's version requirements, licence answers, S3
 * credentials, and processing requests. Also the sort criteria of sample searches.
 */
public class QueryClient {
    private final HttpConnection conn;

    public QueryClient(HttpConnection conn) {
        this.conn = conn;
    }

    private JsonObject info() {
        // Each call makes a new request, so the three version queries cost three requests.
        return conn.get("info").getAsJsonObject();
    }

    /** The lowest client version the server accepts, e.g. 7.0. */
    public double queryMinClientVersion() {
        return info().get("minClientVersion").getAsDouble();
    }

    /** The lowest client build the server accepts. */
    public int queryMinClientBuild() {
        return info().get("minClientBuild").getAsInt();
    }

    /** The server's own build, which the client requires to be recent enough. */
    public int queryRequiredServerBuild() {
        return info().get("serverBuild").getAsInt();
    }

    /** The licence serial number, "" when there is no licence. */
    public String querySerialNumber() {
        // The licence is fetched again for each of these two queries.
        return conn.get("licence").getAsJsonObject().get("serialNumber").getAsString();
    }

    /** Days until the licence expires; 0 or less when it has. */
    public int queryDaysUntilExpired() {
        return conn.get("licence").getAsJsonObject().get("daysUntilExpired").getAsInt();
    }

    /** Credentials for reading s3:// inputs, if the server has any to hand out. */
    public Option<S3Credentials> queryS3Credentials() {
        JsonObject o = conn.get("s3credentials").getAsJsonObject();
        // A response without "id" means there are no credentials. "key" is only read when "id" is
        // present.
        if (!o.has("id")) {
            return Option.empty();
        }
        return Option.apply(new S3Credentials(o.get("id").getAsString(), o.get("key").getAsString()));
    }

    /**
     * Asks the server to process the samples of the project with the given task type (e.g.
     * {@code Task.PROCESS()}) on behalf of owner. Returns one message per refused sample; an
     * empty list means all were queued.
     */
    public List<String> submitProcessing(String project, String owner, List<String> samples, String taskType) {
        JsonObject body = new JsonObject();
        body.addProperty("project", project);
        body.addProperty("owner", owner);
        body.addProperty("task", taskType);
        JsonArray names = new JsonArray();
        for (String s : samples) {
            names.add(s);
        }
        body.add("samples", names);
        // The response must contain a "rejections" array, possibly empty.
        JsonArray rejected = conn.post("process", body).getAsJsonObject().getAsJsonArray("rejections");
        List<String> out = new ArrayList<>();
        for (JsonElement e : rejected) {
            out.add(e.getAsString());
        }
        return out;
    }

    // ---------------------------------------------------------------- sample sort criteria

    /** Direction of a sample search sort. */
    public static final class SortOrder$ extends Enumeration {
        public static final SortOrder$ MODULE$ = new SortOrder$();

        /**
         * The order of the Value calls sets the ids: ASCENDING 0, DESCENDING 1.
         */
        private final Enumeration.Value ascending = Value("ASCENDING");
        private final Enumeration.Value descending = Value("DESCENDING");

        private SortOrder$() {
        }

        public Enumeration.Value ASCENDING() {
            return ascending;
        }

        public Enumeration.Value DESCENDING() {
            return descending;
        }
    }

    /** Order of similar-case query results. */
    public static final class SortKey$ extends Enumeration {
        public static final SortKey$ MODULE$ = new SortKey$();

        private final Enumeration.Value similarity = Value("SIMILARITY");
        private final Enumeration.Value processedDate = Value("PROCESSED_DATE");

        private SortKey$() {
        }

        public Enumeration.Value SIMILARITY() {
            return similarity;
        }

        public Enumeration.Value PROCESSED_DATE() {
            return processedDate;
        }
    }

    /** How sample search results are ordered. */
    public abstract static class SampleSortCriteria {
        private final Enumeration.Value order;

        protected SampleSortCriteria(Enumeration.Value order) {
            this.order = order;
        }

        public boolean descending() {
            // Compares references to the singleton's Value. Any other order, null included, counts
            // as ascending.
            return order == SortOrder$.MODULE$.DESCENDING();
        }
    }

    /** By sample name. */
    public static class SortBySampleName extends SampleSortCriteria {
        public SortBySampleName(Enumeration.Value order) {
            super(order);
        }
    }

    /** By the value of a DNA data attribute (e.g. the processing end time stamp). */
    public static class SortByAttributeValue extends SampleSortCriteria {
        private final String key;

        public SortByAttributeValue(Enumeration.Value order, String key) {
            super(order);
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
