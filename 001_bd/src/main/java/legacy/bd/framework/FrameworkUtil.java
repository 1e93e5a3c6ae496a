package legacy.bd.framework;

import bd.uiutil.SimpleExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Start-up helpers shared by the desktop programs: console diversion and the exception handler.
 */
public final class FrameworkUtil {

    private FrameworkUtil() {
    }

    /**
     * Sends System.out and System.err to the log file (replacing an earlier log), starts it with a
     * line naming the program and the time, sets the "log.file.path" system property to its
     * absolute path and tells the user on messageOutput where the log is. If the file cannot be
     * opened the streams stay as they are and the reason goes to messageOutput.
     */
    public static void divertIO(File logfile, String appName, PrintStream messageOutput) {
        PrintStream log;
        try {
            // false truncates an earlier log. true flushes on each println, so the log stays
            // complete if the program dies. The charset-name constructor throws
            // UnsupportedEncodingException, an IOException, so one catch covers it and a file that
            // cannot be opened.
            log = new PrintStream(new FileOutputStream(logfile, false), true, "UTF-8");
        } catch (IOException ioe) {
            messageOutput.println(appName + ": cannot write log file " + logfile.getAbsolutePath() + ": " + ioe.getMessage());
            return;
        }
        // Set only after the log has opened, so the property always names a writable file.
        System.setProperty("log.file.path", logfile.getAbsolutePath());
        messageOutput.println(appName + " output is written to " + logfile.getAbsolutePath());
        System.setOut(log);
        System.setErr(log);
        log.println(appName + " started " + new Date());
    }

    /**
     * Installs the application's uncaught exception handler for all threads, the AWT event
     * thread included, naming the product and build from {@link AppInfo} when one is registered.
     */
    public static void registerAWTExceptionHandler() {
        AppInfo info = AppInfo.getInstance();
        SimpleExceptionHandler handler = info == null
                ? new SimpleExceptionHandler()
                : new SimpleExceptionHandler(info.getAppName() + " " + info.getVersion(), Integer.toString(info.getBuild()));
        // The default handler covers every thread with no handler of its own, the AWT event thread
        // included.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }
}
