package legacy.bd.framework.license;

import java.util.logging.Logger;

/**
 * Keeps track of the current usage session of a licensed installation: which serial number,
 * build, product and user it is, and since when. Nothing is reported to any outside service;
 * the start and end of a session are only written to the log.
 */
public final class UsageTracker {

    /**
     * The session start and end are logged at FINE, below the default INFO level of
     * java.util.logging, so they only appear when this logger's level is lowered.
     */
    private static final Logger LOG = Logger.getLogger(UsageTracker.class.getName());

    /**
     * Read and replaced only in the synchronized methods, under the class lock.
     */
    private static Session session;

    private UsageTracker() {
    }

    /**
     * Starts tracking a session, ending any session still open.
     *
     * @param interactive true for a desktop session, false for command-line use
     */
    public static synchronized void initialize(String serialNumber, String build, String product, String user, boolean interactive) {
        if (session != null) {
            // Ends the previous session first, so its end and duration are logged before the new
            // session replaces it.
            stop();
        }
        session = new Session(serialNumber, build, product, user, interactive, System.currentTimeMillis());
        LOG.fine("Usage session started: " + session);
    }

    /** Ends the current session, if any. */
    public static synchronized void stop() {
        if (session == null) {
            return;
        }
        // Whole minutes, rounded down: 119,999 ms logs as 1 min.
        long minutes = (System.currentTimeMillis() - session.startMillis) / 60000L;
        LOG.fine("Usage session ended after " + minutes + " min: " + session);
        session = null;
    }


    private static final class Session {
        final String serialNumber;
        final String build;
        final String product;
        final String user;
        final boolean interactive;
        final long startMillis;

        Session(String serialNumber, String build, String product, String user, boolean interactive, long startMillis) {
            this.serialNumber = serialNumber;
            this.build = build;
            this.product = product;
            this.user = user;
            this.interactive = interactive;
            this.startMillis = startMillis;
        }

        @Override
        public String toString() {
            return product + " build " + build + ", serial " + serialNumber + ", user " + user
                    + (interactive ? ", interactive" : ", batch");
        }
    }
}
