package bd.uiutil;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Hops from the JavaFX (or any other) thread to the Swing event dispatch thread.
 */
public class JavaFxThreadUtil {

    private JavaFxThreadUtil() {
    }

    /**
     * Computes the value on the Swing EDT and waits for it; on the EDT itself it is computed
     * directly. A failure on the EDT is rethrown unchecked.
     */
    public static <T> T getOnSwingEdt(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        // The holder carries the result from the EDT back to the waiting thread.
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // Blocks until the EDT has run the supplier, so a caller that the EDT itself is
            // waiting on would deadlock.
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Checked exceptions and errors from the supplier arrive wrapped.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        }
        return result.get();
    }
}
