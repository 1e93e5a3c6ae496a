package bd.dbentities.core;

import java.util.ArrayList;
import java.util.List;

import scala.Option;

/**
 * A named queue of {@link Task}s in the data store ("tasks:&lt;queue&gt;", one document per task).
 * The default queue is named {@link #TASK()}; sample types may be assigned dedicated queues.
 */
public class TaskQueue {
    /**
     * Every queue is a child of this path, and each task document lives under its queue.
     */
    private static final Path TASKS = Path.toPath("tasks");

    private final DataStore ds;
    private final String name;

    private TaskQueue(DataStore ds, String name) {
        this.ds = ds;
        this.name = name;
    }

    /** The name of the default queue. */
    public static String TASK() {
        return "task";
    }

    private static Path queuePath(String name) {
        return TASKS.child(name);
    }

    /** The dedicated queues (the default queue is not listed). */
    public static String[] listTaskQueues(DataStore ds) {
        List<String> out = new ArrayList<>();
        // The default queue is left out even when it exists in the store.
        for (String q : ds.list(TASKS)) {
            if (!q.equals(TASK())) {
                out.add(q);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Creates a dedicated queue; false if it exists already. */
    public static Boolean createDedicatedQueue(DataStore ds, String name) {
        try {
            // The document holds the queue's name. Creation relies on putDocumentIfAbsent throwing
            // when the queue exists, so an existing queue is not overwritten.
            ds.putDocumentIfAbsent(queuePath(name), name);
            return Boolean.TRUE;
        } catch (bd.dbentities.io.PathExistsException exists) {
            return Boolean.FALSE;
        }
    }

    /** Deletes a dedicated queue; None when done, otherwise why it was not. */
    public static Option<String> deleteNamedQueue(DataStore ds, String name) {
        // The checks run in this order: default queue, existence, then emptiness. A queue is
        // deleted only if it passes all three.
        if (name.equals(TASK())) {
            return Option.apply("The default queue cannot be deleted");
        }
        if (!ds.exists(queuePath(name))) {
            return Option.apply("There is no queue " + name);
        }
        if (!ds.list(queuePath(name)).isEmpty()) {
            return Option.apply("The queue " + name + " still has tasks");
        }
        ds.delete(queuePath(name));
        return Option.empty();
    }

    public static TaskQueue defaultQueue(DataStore ds) {
        return new TaskQueue(ds, TASK());
    }

    /** The queue with this name (the default one for null or ""). */
    public static TaskQueue namedQueue(DataStore ds, String name) {
        // Null and "" both mean the default queue, so callers need no special case for them.
        return new TaskQueue(ds, name == null || name.isEmpty() ? TASK() : name);
    }

    /** Names of the tasks in the queue. */
    public String[] taskNames() {
        return ds.list(queuePath(name)).toArray(new String[0]);
    }

    /** The task, None if it is no longer there. */
    public Option<Task> loadTask(String taskName) {
        // A name containing ':' stays a single segment here.
        Option<String> doc = ds.getDocument(queuePath(name).child(taskName));
        return doc.isDefined() ? Option.apply(Task.fromJson(doc.get())) : Option.empty();
    }

    /** Adds the task to the queue. */
    public void addTask(Task task) {
        // The document is keyed by the task's name, so a task's name must be unique within its
        // queue.
        ds.putDocument(queuePath(name).child(task.taskName()), task.toJson());
    }

    public void removeTask(String taskName) {
        ds.delete(queuePath(name).child(taskName));
    }
}
