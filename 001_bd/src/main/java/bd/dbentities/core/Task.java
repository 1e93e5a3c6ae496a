package bd.dbentities.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A task waiting or running in a {@link TaskQueue}: what to do (its type, e.g. processing a
 * sample), for which project and sample, on whose behalf, and its status. Stored as a JSON
 * document at tasks:&lt;queue&gt;:&lt;task name&gt; in the data store.
 */
public class Task {
    /**
     * The status of a task that waits to be run.
     */
    public static final String QUEUED = "QUEUED";

    private final String taskName;
    private final String taskOwner;
    private final String taskType;
    private final String project;
    private final String sample;
    private final String status;

    public Task(String taskName, String taskOwner, String taskType, String project, String sample, String status) {
        this.taskName = taskName;
        this.taskOwner = taskOwner;
        this.taskType = taskType;
        this.project = project;
        this.sample = sample;
        this.status = status;
    }

    /** Task type: process a sample's data. */
    public static String PROCESS() {
        return "process";
    }

    /** Task type: compute the read depth of a sample's BAM. */
    public static String CALCULATE_READ_DEPTH() {
        return "calculate_read_depth";
    }

    public String taskName() {
        return taskName;
    }

    public String taskOwner() {
        return taskOwner;
    }

    public String sample() {
        return sample;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A null field is written as JSON null.
     */
    String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", taskName);
        o.addProperty("owner", taskOwner);
        o.addProperty("type", taskType);
        o.addProperty("project", project);
        o.addProperty("sample", sample);
        o.addProperty("status", status);
        return o.toString();
    }

    /**
     * Every field must be present and non-null. A missing key or a JSON null makes the read throw,
     * so a task saved with a null field cannot be loaded again.
     */
    static Task fromJson(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // Fields are read by the same keys that toJson writes. Renaming a key in one method and
        // not the other breaks stored tasks.
        return new Task(o.get("name").getAsString(), o.get("owner").getAsString(), o.get("type").getAsString(),
                o.get("project").getAsString(), o.get("sample").getAsString(), o.get("status").getAsString());
    }
}
