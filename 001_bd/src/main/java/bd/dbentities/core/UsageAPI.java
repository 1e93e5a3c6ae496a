package bd.dbentities.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import bd.dataaccess.http.HttpConnection;

/**
 * The licence limits and the server's processing usage records: one record per sample
 * processed, reprocessed or deleted (sample, start, duration, user, sample class, operation).
 */
public class UsageAPI {
    private final HttpConnection conn;
    private final String user;

    public UsageAPI(HttpConnection conn, String user) {
        this.conn = conn;
        this.user = user;
    }

    /**
     * How many samples of the class the licence allows to process: 0 means the class is not
     * licensed, Integer.MAX_VALUE unlimited.
     */
    public int getMaxOfKind(String sampleClass) {
        // Throws when the response has no "maxOfKind" field.
        return conn.get("licence", "class", correctedSampleClass(sampleClass)).getAsJsonObject().get("maxOfKind").getAsInt();
    }

    /** Samples of the class processed and not deleted since. */
    public int currentlyProcessedSampleCount(String sampleClass) {
        return conn.get("usage/count", "class", correctedSampleClass(sampleClass)).getAsJsonObject().get("count").getAsInt();
    }

    /** The class a sample type's class is counted as; a type without a class counts as array. */
    public String correctedSampleClass(String sampleClass) {
        // Null and "" are both counted as array-only, so usage counts and limits look at the same
        // class.
        return sampleClass == null || sampleClass.isEmpty() ? UsageAPI$.MODULE$.ARRAY_ONLY() : sampleClass;
    }

    /** Records that the sample was deleted (operation {@link UsageAPI$#DELETED()}) by user. */
    public void recordSampleDelete(String sample, String sampleClass, String operation, String byUser) {
        JsonObject r = new JsonObject();
        r.addProperty("sample", sample);
        r.addProperty("class", correctedSampleClass(sampleClass));
        r.addProperty("operation", operation);
        // With no byUser, the user this API was created for is recorded.
        r.addProperty("user", byUser != null ? byUser : user);
        // Deletions are recorded with zero duration.
        r.addProperty("duration", 0L);
        conn.post("usage/record", r);
    }

    /**
     * All records, newest first, as table rows: sample, start (Date), duration ("h:mm:ss"), user,
     * sample class, operation.
     */
    public Object[][] allRecordsAsArray() {
        JsonArray records = conn.get("usage/records").getAsJsonObject().getAsJsonArray("records");
        List<Object[]> rows = new ArrayList<>();
        for (JsonElement e : records) {
            JsonObject r = e.getAsJsonObject();
            // Durations are stored in milliseconds and cut to whole seconds. For example 3725400
            // ms is 3725 s, shown as "1:02:05".
            long seconds = r.get("duration").getAsLong() / 1000;
            rows.add(new Object[]{
                    r.get("sample").getAsString(),
                    new Date(r.get("started").getAsLong()),
                    String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60),
                    r.get("user").getAsString(),
                    r.get("class").getAsString(),
                    r.get("operation").getAsString()});
        }
        // Rows keep the order in which the server returns them.
        return rows.toArray(new Object[0][]);
    }
}
