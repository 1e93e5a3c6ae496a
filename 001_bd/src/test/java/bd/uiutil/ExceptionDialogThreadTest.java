package bd.uiutil;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;

import org.junit.Test;

import bd.testsupport.Ui;
import legacy.bd.util.CompletionException;

/**
 * An exception reported from a thread the Swing event thread waits for (as it waits for the JavaFX
 * thread) is shown on the event thread, so neither waits for the other.
 */
public class ExceptionDialogThreadTest {

    @Test
    public void messageOfAnotherThreadIsShownOnTheEventThread() throws Exception {
        // Runs only headless. There the dialog throws HeadlessException, and the handler below
        // sees which thread was showing it.
        assumeTrue("headless: the dialog fails on the thread showing it", GraphicsEnvironment.isHeadless());
        boolean[] shownOnEdt = new boolean[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The flag is set only when the HeadlessException reaches this handler from the event
        // thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> shownOnEdt[0] |= e instanceof HeadlessException && EventQueue.isDispatchThread());
        try {
            Thread fx = new Thread(() -> new SimpleExceptionHandler().handle(new CompletionException("failed")));
            Ui.onEdt(() -> {
                fx.start();
                try {
                    // The event thread is blocked here until fx ends, so the dialog can only be
                    // shown later through a queued event.
                    fx.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // This empty task is queued behind the dialog's event, so that event has run before
            // the assertion.
            Ui.onEdt(() -> { });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertTrue(shownOnEdt[0]);
    }
}
