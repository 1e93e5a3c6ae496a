package bd.nexus;

import bd.nexus.ui.config.preferences.persist.file.FilePersistenceConfig;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javafx.embed.swing.JFXPanel;

import legacy.bd.framework.FrameworkUtil;

import org.simplericity.macify.eawt.Application;
import org.simplericity.macify.eawt.DefaultApplication;

/**
 * Application-wide set-up of the desktop client: where its console output goes, the JavaFX
 * toolkit that the embedded FX panes need, and the macOS application menu.
 */
public class UIApplicationSetup {

    private UIApplicationSetup() {
    }

    /**
     * With divertIO, standard output and error go to "&lt;appName&gt;.log" in the cache folder
     * instead of the console.
     */
    public static void execute(boolean divertIO, String appName) {
        if (divertIO) {
            File logFile = new File(FilePersistenceConfig.defaultCacheFolder(), appName + ".log");
            // The cache folder may not exist yet; mkdirs creates it along with its parents.
            logFile.getParentFile().mkdirs();
            // The console stream is passed along so that messages can still reach it once the
            // standard streams are diverted.
            FrameworkUtil.divertIO(logFile, appName, createMessageOutput());
        }
    }

    /**
     * The console, as it was before any diversion of the standard streams.
     */
    public static PrintStream createMessageOutput() {
        // This writes to the out file descriptor directly, not through System.out, so a diversion
        // does not affect it. Auto-flush is on.
        return new PrintStream(new FileOutputStream(FileDescriptor.out), true);
    }

    /**
     * Starts the JavaFX toolkit, so that FX content can be shown in Swing windows.
     */
    public static void setupJavaFXUI() {
        // Creating a JFXPanel starts the JavaFX runtime; the panel itself is not kept.
        new JFXPanel();
    }

    /**
     * Routes the macOS application menu's About and Quit to the main frame.
     */
    public static void finalizeOSX(NexusMainFrame frame) {
        Application application = new DefaultApplication();
        application.addApplicationListener(new OSXApplicationHandler(frame));
    }
}
