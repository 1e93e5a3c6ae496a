package bd.common.util;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

/**
 * The shared background thread pool and helpers around futures and the Swing event thread.
 */
public final class BdExecutorUtils {

    /**
     * True when the program runs with a user interface; then {@link #safeInvokeAndWait} hands
     * its work to the event thread. Command-line runs leave it false and run the work in place.
     */
    public static volatile boolean uiMode = false;

    /** Cached pool of daemon threads shared by all background work of the client. */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        // Numbers the threads bd-pool-1, bd-pool-2, ... in creation order.
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "bd-pool-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM running at exit; the cached pool also ends
            // threads that stay idle.
            t.setDaemon(true);
            return t;
        }
    });

    private BdExecutorUtils() {
    }

    /**
     * Waits for the future and returns its value. A failure of the task is rethrown as the
     * runtime exception it raised (see {@link #unwrapExecutionException}); an interrupt is
     * restored on the thread and rethrown wrapped.
     */
    public static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException ee) {
            // The task's own exception comes back wrapped in the ExecutionException.
            throw unwrapExecutionException(ee);
        } catch (InterruptedException ie) {
            // The interrupt flag is set again so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ie);
        }
    }

    /**
     * The runtime exception to rethrow for a failed task: its cause when that is a runtime
     * exception, the cause itself thrown when it is an Error, otherwise the cause wrapped in a
     * RuntimeException.
     */
    public static RuntimeException unwrapExecutionException(ExecutionException ee) {
        Throwable cause = ee.getCause();
        // Without a cause, the ExecutionException itself is wrapped.
        return asRuntime(cause == null ? ee : cause);
    }

    /**
     * The throwable as a runtime exception to rethrow: itself when it is one, thrown when it is an
     * Error, otherwise wrapped in a RuntimeException.
     */
    public static RuntimeException asRuntime(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            // Errors are thrown here rather than returned, so "throw asRuntime(t)" never wraps an
            // Error.
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    /**
     * Runs the task on the event thread and waits for it. On the event thread itself, or when not
     * in {@link #uiMode}, it runs directly. A runtime exception or error of the task is rethrown
     * to the caller.
     */
    public static void safeInvokeAndWait(Runnable task) {
        // invokeAndWait throws when called on the event thread itself, so the task runs directly
        // there.
        if (!uiMode || SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (InvocationTargetException ite) {
            // The task's exception arrives wrapped in InvocationTargetException; it is unwrapped
            // so the caller sees the task's own exception.
            throw asRuntime(ite.getCause());
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ie);
        }
    }

    /**
     * Sleeps for the given milliseconds. An interrupt is restored on the thread and rethrown
     * wrapped, so polling loops around this call end instead of spinning.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // The interrupt flag is set again so the caller and code further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ie);
        }
    }
}
