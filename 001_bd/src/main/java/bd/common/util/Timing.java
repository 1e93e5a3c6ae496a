package bd.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Measures the phases of an operation: each {@link #show(String)} logs, at FINE level, the time
 * since the previous call (or since construction) under the given label.
 */
public class Timing {

    private final Logger logger;
    private long last;

    /** Logs under the owner class's name, or under "bd.common.util.Timing" for null. */
    public Timing(Class<?> owner) {
        this(owner == null ? null : owner.getName());
    }

    public Timing(String name) {
        this.logger = Logger.getLogger(name == null ? Timing.class.getName() : name);
        this.last = System.nanoTime();
    }

    public void show(String label) {
        long now = System.nanoTime();
        // The check avoids building the message when FINE is not logged.
        if (logger.isLoggable(Level.FINE)) {
            // Whole milliseconds, truncated: 1,999,999 ns is logged as 1 ms.
            logger.fine(label + ": " + ((now - last) / 1000000L) + " ms");
        }
        // Advanced even when nothing is logged, so each interval starts at the previous call.
        last = now;
    }
}
