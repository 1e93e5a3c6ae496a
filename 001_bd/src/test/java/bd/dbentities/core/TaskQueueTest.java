package bd.dbentities.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import bd.testsupport.StandIn;

/** Admin > Task Queues (the TaskQueue calls TaskQueuesPanel makes). */
public class TaskQueueTest {

    @Test
    public void dedicatedQueueIsListedAndDeletableOnlyWhenEmpty() {
        DataStore ds = StandIn.loginAdmin().dataStore();
        String q = StandIn.unique("queue");
        assertTrue(TaskQueue.createDedicatedQueue(ds, q));
        // Creating a queue whose name already exists returns false.
        assertFalse("exists already", TaskQueue.createDedicatedQueue(ds, q));
        assertTrue(Arrays.asList(TaskQueue.listTaskQueues(ds)).contains(q));

        TaskQueue queue = TaskQueue.namedQueue(ds, q);
        queue.addTask(new Task("t1", "admin", Task.PROCESS(), "system", "s1", Task.QUEUED));
        assertArrayEquals(new String[]{"t1"}, queue.taskNames());
        assertEquals("s1", queue.loadTask("t1").get().sample());
        // A defined result means the delete was refused, because the queue still holds t1.
        assertTrue("busy queue kept", TaskQueue.deleteNamedQueue(ds, q).isDefined());

        queue.removeTask("t1");
        // Once the queue is empty, the delete goes through and returns an empty result.
        assertTrue(TaskQueue.deleteNamedQueue(ds, q).isEmpty());
        assertFalse(Arrays.asList(TaskQueue.listTaskQueues(ds)).contains(q));
        // The default queue is refused even when the test did not add anything to it.
        assertTrue("default queue kept", TaskQueue.deleteNamedQueue(ds, TaskQueue.TASK()).isDefined());
    }
}
