package bd.common;

import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Configures java.util.logging for the client: a console handler on the root logger and a
 * level that can be changed at run time (the diagnose dialog's "setLogLevel=..." command).
 */
public final class BdRemoteLogManager {

    private static final Logger ROOT = Logger.getLogger("");
    /**
     * Non-null once startConsoleLogger has run; setLevel then sets its level as well.
     */
    private static ConsoleHandler consoleHandler;

    private BdRemoteLogManager() {
    }

    /**
     * Replaces the root logger's console handlers by one writing to System.err at the current
     * level. Calling it again keeps the single handler.
     */
    public static synchronized void startConsoleLogger() {
        if (consoleHandler != null) {
            return;
        }
        // Drops console handlers already on the root logger, so records are not printed twice.
        for (Handler h : ROOT.getHandlers()) {
            if (h instanceof ConsoleHandler) {
                ROOT.removeHandler(h);
            }
        }
        consoleHandler = new ConsoleHandler();
        consoleHandler.setFormatter(new SimpleFormatter());
        // Falls back to INFO when the root logger has no level of its own.
        consoleHandler.setLevel(ROOT.getLevel() == null ? Level.INFO : ROOT.getLevel());
        ROOT.addHandler(consoleHandler);
    }

    /**
     * Sets the level of the root logger and of the console handler. Accepts the
     * java.util.logging names in any case ("warning", "FINE", ...), the common aliases
     * "debug", "trace", "warn", "error" and "off", or a numeric level. An unknown name is
     * reported on System.err and leaves the level unchanged.
     */
    public static synchronized void setLevel(String level) {
        Level lvl;
        try {
            lvl = parseLevel(level);
        } catch (IllegalArgumentException iae) {
            // Level.parse throws IllegalArgumentException for unknown names; the current levels
            // are kept.
            System.err.println("Unknown log level: " + level);
            return;
        }
        ROOT.setLevel(lvl);
        if (consoleHandler != null) {
            consoleHandler.setLevel(lvl);
        }
    }

    private static Level parseLevel(String level) {
        // Locale.ROOT keeps the upper-casing locale-independent; under a Turkish locale "info"
        // would become "İNFO" and match nothing.
        String name = level.trim().toUpperCase(Locale.ROOT);
        switch (name) {
            case "DEBUG":
                return Level.FINE;
            case "TRACE":
                return Level.FINEST;
            case "WARN":
                return Level.WARNING;
            case "ERROR":
            // "fatal" is accepted as well and maps to SEVERE.
            case "FATAL":
                return Level.SEVERE;
            default:
                // Also takes numbers: "500" gives FINE.
                return Level.parse(name);
        }
    }
}
