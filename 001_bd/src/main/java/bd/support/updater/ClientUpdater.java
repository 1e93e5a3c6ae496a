/*
 * Applies a downloaded update archive from the working directory and shows its progress in a modal
 * dialog, and separately downloads that archive in the background. updateAndExit builds the dialog
 * and starts a worker thread, and that thread runs processUpdate. processUpdate locks update.log,
 * then the steps run in order: performUpdate, applyUpdates, backup, unzipUpdate and, on some
 * Windows installs, updateLaxFile. Each step reports through the shared StartupUIClient, which is
 * the dialog panel. loadUpdateZip fetches the archive, checks it against an optional MD5 digest,
 * and only then renames it to update.zip, so processUpdate never sees a partial file. The dialog's
 * OK button ends the process through logoutAndExit.
 */
package bd.support.updater;

import bd.common.io.IOUtil;
import bd.common.io.Outputable;
import bd.domainentities.core.NexusUser;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.DefaultFont;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.bd.framework.StartupUIClient;
import legacy.bd.framework.autoupdate.ZipUpdate;
import legacy.bd.util.CompletionException;
import legacy.bd.util.SystemUtil;

import net.miginfocom.swing.MigLayout;

import scala.Option;

/**
 * This class applies a downloaded update ("update.zip"),
 * carrying out the process of update including:
 * - backup
 * - unzipping update
 * 
 * This class provides its own user interface for reporting progress.
 */
public class ClientUpdater
{
    /**
     * Resolved against the working directory, like every other relative path here, so the process
     * must run from the install directory.
     */
    public final static String ZIP_FILE_NAME = "update.zip";
    private final static String SUPPORT_LINE = "support@updates.example for assistance.";
    /**
     * Serves both as the cross-process lock file and as a marker that an update was started;
     * updateAndExit opens the dialog if this file exists even when no zip is present.
     */
    private final static String UPDATE_LOG = "update.log";
    private final static String JRE8 = "jre8";
    private final static String JRE = "jre";
    /**
     * Prefix of the launcher-config line naming the JVM directory, which updateLaxFile rewrites.
     */
    private final static String CURRENT_VM_IN_LAX_FILE = "lax.nl.current.vm=";


    /**
     * Receives all progress text, progress values and messages; in practice this is the
     * UpdateProgressReporterPanel passed in by updateAndExit.
     */
    private StartupUIClient uiClient;
    private String appTitle;

    /**
     * Private: the only instances are created on the worker thread in updateAndExit.
     */
    private ClientUpdater(StartupUIClient uiClient, String appTitle) {
        this.uiClient = uiClient;
        this.appTitle = appTitle;
    }

    private void processUpdate()
    {
        File logFile = new File(UPDATE_LOG);
        boolean owned = false;
        // tryLock returns null instead of blocking when another process holds the lock, so a
        // second instance warns and returns at once.
        try (RandomAccessFile access = new RandomAccessFile(logFile, "rw");
             FileLock lock = access.getChannel().tryLock()) {
            if (lock == null) {
                uiClient.showWarning("Update in progress by another "+appTitle+" instance.", "Already updating");
            } else {
                // Set only when this instance holds the lock, so the finally block never deletes a
                // log file that another instance is using.
                owned = true;
                performUpdate();
            }
        } catch (IOException ioe) {
            uiClient.showError("Unable to create update.log.\nContact Orbisoft for support.", "Support Needed");
        } finally {
            // Deleting the log after the update clears the marker, so the next start skips the
            // dialog unless update.zip is present again.
            if (owned && logFile.exists()) {
                boolean deleted = logFile.delete();
                if (!deleted) {
                    uiClient.showError("Unable to delete update.log.\nContact Orbisoft for support.",
                            "Support Needed");
                }
            }
        }
    }

    /**
     * Probes write access by creating and deleting a scratch file in the working directory. If the
     * file already exists, createNewFile returns false, but exists() is still true, so the
     * directory still counts as writable.
     */
    private boolean canWriteInInstallDirectory() {
        boolean canWrite = false;
        try {
            File testFile = new File("writeTest.txt");
            testFile.createNewFile();
            if (testFile.exists()) {
                testFile.delete();
                canWrite = true;
            }
        } catch (IOException ioe){ioe.printStackTrace();}
        if (!canWrite) {
            String message = "You don't have write permission on installation directory."
                    +"\nIf you are a Vista user run software as administrator." +
                    "\nOtherwise, contact "+SUPPORT_LINE;
            uiClient.showError(message, "Writing Problem");
        }
        return canWrite;
    }

    /**
     * Does nothing visible if update.zip is missing, for example when only a leftover update.log
     * opened the dialog.
     */
    private void performUpdate() {
        uiClient.setProgress(0.0d);
        uiClient.setText("Checking for updates");
        File zippedUpdate = new File(ZIP_FILE_NAME);
        if (zippedUpdate.exists()) {
            if (canWriteInInstallDirectory()) {
                boolean updatesApplied = applyUpdates(zippedUpdate);
                if (updatesApplied) {
                    String message = "Your "+appTitle+" software has been updated with a new patch.\n"+
                            "Please click OK and then restart the software.";
                    uiClient.showMessage(message, "Update Completed");

                } else {
                    uiClient.showError("Installation of updates failed.\nContact " +
                            "support@updates.example for assistance.", "Failed");
                }
            }
        }
    }

    /**
     * Returns true without changes unless the platform is Windows and a jre8 directory exists, so
     * callers treat "nothing to do" as success.
     */
    private boolean updateLaxFile(String laxFilename, String jreDirectoryName) {
        if (! (SystemUtil.isWindowsPlatform() && new File(JRE8).exists())) return true;

        log("Modifying jre in lax");
        boolean alreadyDone = false;
        File laxFile = new File(laxFilename);
        // The rewritten copy goes to a side file first; the original is deleted and replaced only
        // after the whole copy was written.
        File updatedLaxFile = new File("Updated_"+laxFilename);
        try {
            try (BufferedReader reader =
                         new BufferedReader(new FileReader(laxFile));
                 BufferedWriter writer =
                         new BufferedWriter(new FileWriter(updatedLaxFile))) {

                String line;
                // Once the VM line is found already pointing at the new directory, the loop stops,
                // and the partial copy is discarded below.
                while( ( line = reader.readLine()) != null && !alreadyDone) {
                    if( line.startsWith(CURRENT_VM_IN_LAX_FILE) ) {
                        if (line.indexOf(jreDirectoryName) >= 0) {
                            alreadyDone = true;
                        } else {
                            // Replaces every "jre" in the line; for example
                            // "lax.nl.current.vm=jre\bin\javaw.exe" becomes
                            // "lax.nl.current.vm=jre8\bin\javaw.exe".
                            line = line.replace(JRE, jreDirectoryName);
                        }
                    }
                    writer.write(line);
                    writer.newLine();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            uiClient.showMessage("Update(lax file) failed: "+ ioe.getMessage(), "ERROR");
            return false;
        }
        if (alreadyDone) {
            updatedLaxFile.delete();
        } else {
            // On Windows renameTo fails if the target exists, so the original must be deleted
            // before the rename.
            boolean success = laxFile.delete();

            if (!success) {
                uiClient.showMessage("Failed to delete "+laxFilename, "ERROR");
                return false;
            }

            success = updatedLaxFile.renameTo(laxFile);

            if (!success) {
                uiClient.showMessage("Failed to rename "+updatedLaxFile, "ERROR");
                return false;
            } else {
                uiClient.showMessage("Your Java was updated. Please, restart the program", "INFO");
            }
        }
        return true;
    }

    /**
     * Unzipping happens only after a successful, uncanceled backup. A zip that cannot be deleted
     * afterwards is only reported and still counts as success.
     */
    private boolean applyUpdates(File zippedUpdate)
    {
        boolean backupDone = backup(zippedUpdate.getPath());
        if (backupDone) {
            uiClient.setProgress(0.0d);
            uiClient.setText("Unzipping updates");
            boolean unzipDone = unzipUpdate(zippedUpdate.getPath(), ".");
            if (unzipDone) {
                boolean deleted = zippedUpdate.delete();
                if (!deleted) {
                    uiClient.setText("Some program opened "+zippedUpdate.getAbsolutePath());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Backs up the installation into a dated backup directory.
     * @param zipPath path of the update zip
     * @return true if the backup was not canceled and did not fail
     */
    private boolean backup(String zipPath)
    {
        uiClient.setProgress(0.0d);
        uiClient.setText("Performing backup");

        String runDirectory = ".";
        // The directory name is "back" plus the date in yyyy.MM.dd form. Same-day reruns get
        // suffixes _2, _3 and so on, with the loop ending at _99.
        String dateString = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        String prefix = "back"+dateString;
        String backupDirectory = prefix;
        File file = new File(backupDirectory);
        for (int i = 2; file.exists() && i<100;i++) {
            backupDirectory = prefix + "_" + i;
            file = new File(backupDirectory);
        }
        try {
            boolean canceled = ZipUpdate.backUp(zipPath, runDirectory, backupDirectory, JRE, uiClient);
            // ZipUpdate.backUp reports a user cancel as true, which this method turns into false
            // ("not done").
            return !canceled;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            uiClient.showError(ioe.getMessage(), "Backup Failed");
            return false;
        }
    }

    /**
     * Unzips a given update file into a given location.
     */
    private boolean unzipUpdate(String referenceZipFile, String destination)
    {
        try {
            uiClient.setProgress(0.0d);
            uiClient.setText("Replacing files");
            boolean isWindows64 = SystemUtil.isWindows64Platform();
            File jre8Dir = new File(JRE8);
            boolean alreadyWasJre8 = jre8Dir.exists();

            // The zip's jre8 folder is extracted only on 64-bit Windows installs that do not have
            // it yet. Everywhere else its entries are skipped.
            List<String> ignoreDirectories = isWindows64 && !alreadyWasJre8 ?
                    Collections.<String>emptyList() :
                    Collections.singletonList(JRE8);

            ZipUpdate zipUpdate = new ZipUpdate(uiClient);
            boolean canceled = zipUpdate.unzip(referenceZipFile, destination, ignoreDirectories);

            boolean done = !canceled;
            // Only when this unzip created jre8 does the launcher config get repointed at it; its
            // result then becomes the overall result.
            if (isWindows64 && done && jre8Dir.exists() && !alreadyWasJre8) {
                return updateLaxFile("NxClinical.lax", JRE8);
            }
            return done;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            uiClient.showError(ioe.getMessage(), "Update(unzip) Failed");
            return false;
        }
    }

    /**
     * The dialog's content and the StartupUIClient that the updater reports to. It is called from
     * the worker thread as well as from the event thread.
     */
    private static class UpdateProgressReporterPanel extends JPanel implements StartupUIClient {

        private JEditorPane editorPane;
        private JButton closeButton;
        private JProgressBar progressBar;

        private UpdateProgressReporterPanel(final String productName, ImageIcon icon) {
            setLayout(new MigLayout());
            add(new JLabel(icon));
            editorPane = new JEditorPane();
            editorPane.setEditable(false);
            editorPane.setContentType("text/html");
            editorPane.setFont(new DefaultFont(Font.PLAIN, 12));
            editorPane.setPreferredSize(new Dimension(700, 400));
            add(editorPane,"wrap");

            // Disabled until setDone(true). Because the dialog ignores the window close button,
            // this button is the only way out, and it logs out and exits the process.
            closeButton = new JButton("->");
            closeButton.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent ae) {
                        log("OK to updates");
                        logoutAndExit(0);
                }
            });
            closeButton.setEnabled(false);
            add(closeButton);
            progressBar = new JProgressBar();
            progressBar.setPreferredSize( new Dimension(500, 10));
            progressBar.setIndeterminate(true);
            add( progressBar, "span,wrap");
        }

        public void setDone(boolean done) {
            // Assumes the panel is already inside the dialog; updateAndExit adds it before the
            // worker thread starts.
            Window wnd = (Window) getTopLevelAncestor();
            wnd.setAlwaysOnTop(true);
            if (done) {
                closeButton.setText("OK");
                closeButton.setEnabled(true);
                progressBar.setIndeterminate(false);
                progressBar.setValue(0);
                log("Applying of update finished");
            } else {
                progressBar.setIndeterminate(true);
                closeButton.setText("...");
            }
        }

        public void setMeasureMode(boolean mode) {}
        @Override
        public void setProgress(double progress) {
            // Takes a fraction from 0 to 1 and maps it to the bar's default 0–100 range; for
            // example 0.42 becomes 42.
            progressBar.setValue((int)(progress * 100.0d));
        }
        @Override
        public void setText(String text) {
            // Converts newlines to <br> because the pane renders HTML.
            editorPane.setText("<html>"+text.replaceAll("\n", "<br>")+"</html>");
        }

		/**
		 * Always false, so nothing from this panel ever reports a cancel request.
		 */
		public boolean isCancelled() {
            return false;
        }

		public String getText() {
            return "";
        }

		public void setIndeterminate(boolean indet) {
            progressBar.setIndeterminate(indet);
        }

        @Override
        public void showMessage(String msg, String title) {
            editorPane.setText( toHtml(msg, title) );
            toFront();
        }

        @Override
        public void showWarning(String msg, String title) {
            editorPane.setText( toHtml(msg, "WARN-"+title) );
            toFront();
        }

        @Override
        public void showError(String msg, String title) {
            // Each message replaces the pane's whole content instead of appending, so only the
            // latest status or message stays visible.
            editorPane.setText( toHtml(msg, "EROR-"+title) );
            toFront();
        }

        private String toHtml(String msg, String title) {
            String breakedMessage = msg.replaceAll("\n", "<br>");
            // Shows the title in bold ahead of the message; warnings and errors get a prefix on
            // that title.
            return "<html><b>"+title+":</b>"+breakedMessage+"</html>";
        }

        private void toFront() {
            Window wnd = (Window) getTopLevelAncestor();
            wnd.toFront();
        }
    }

    /**
     * Applies a pending update in a modal progress dialog, if there is one.
     */
    @SuppressWarnings("serial")
    public static void updateAndExit(final String appName, ImageIcon iconBig)
    {
        // A leftover update.log also opens the dialog, so an update interrupted earlier is retried
        // or its lock state is reported.
        if ((new File(ZIP_FILE_NAME)).exists() || new File(UPDATE_LOG).exists()) {
            final UpdateProgressReporterPanel panel = new UpdateProgressReporterPanel(appName,
                    UIResources.loadIcon("archive-extract-2.png"));
            final JDialog dialog = new JDialog((Frame)null, "Applying " + "Software Updates");
            dialog.setIconImage(iconBig.getImage());
            dialog.getContentPane().add(panel, BorderLayout.CENTER);

            // Centers on the screen; for a 1920×1080 screen the corner is at ((1920−500)/2,
            // (1080−180)/2) = (710, 450).
            Dimension size = new Dimension(500, 180);
            dialog.setSize(size);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            Point location = new Point((d.width - size.width) / 2, (d.height - size.height) / 2);
            dialog.setLocation(location);

            final Runnable updateFinishedRunnable = new Runnable() {
                @Override public void run() {
                    panel.setDone(true);
                }
            };

            // The update runs off the event thread, because setVisible on the modal dialog blocks
            // the caller and the dialog must keep repainting during the work.
            Thread applyUpdateThread = new Thread() {
                public void run() {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    try {
                        // Switches the panel to busy mode on the event thread before any update
                        // work starts.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                panel.setDone(false);
                            }
                        });
                    } catch (InterruptedException | InvocationTargetException ex) {
                        ex.printStackTrace();
                    }
                    Thread.yield();
                    try {
                        final ClientUpdater updater = new ClientUpdater(panel, appName);
                        updater.processUpdate();
                    } catch (RuntimeException rte) {
                        rte.printStackTrace();
                    } finally {
                        SwingUtilities.invokeLater(updateFinishedRunnable);
                    }
                }
            };
            applyUpdateThread.start();
            dialog.setModal(true);
            // Blocks here until the dialog is disposed, which in practice means until the OK
            // button exits the JVM.
            dialog.setVisible(true);
            dialog.toFront();
        }
    }

    /**
     * Downloads the update zip in a low priority background thread.
     */
    public static void startLoadUpdateBackGroundWorkder(final String version_build) {
        new Thread() {
            @Override public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                loadUpdateZip(version_build);
            }
        }.start();
    }

    /**
     * Downloads the update zip unless it is already present; a download
     * whose MD5 digest does not match the expected one is discarded.
     *
     * @return always an empty string
     */
    public static String loadUpdateZip(String version_build) {
        log("own version_build = "+version_build);
        String acceptedVerBuild = NexusUser.user().softwareUpdater().getAcceptedVersionBuild();
        log("accepted version-buld = "+acceptedVerBuild);

        // An existing update.zip is taken as already downloaded and is not checked again.
        if ((new File(ZIP_FILE_NAME)).exists()) {
            return "";
        }
        Option<String> md5 = NexusUser.user().softwareUpdater().currentProps().get("zipMd5");
        // If no expected digest is published, the string is empty and any download is accepted.
        String md5String = md5.isEmpty() ? "" : md5.get();
        // file does not exist.
        Option<Outputable> outputable = NexusUser.user().softwareUpdater().streamUpdate(version_build);
        if (outputable.isDefined()) {
            try {
                // Downloads go to "tempupdate.zip" first, so an unfinished or bad download never
                // appears under the name that processUpdate looks for.
                File tempFile = new File("temp" + ZIP_FILE_NAME);
                String realMd5 = IOUtil.saveToFileAndDigest(
                        outputable.get().toStreamable().inputStream(),
                        tempFile,
                        "MD5");
                // Hex digests are compared without regard to case; on a mismatch the file is
                // deleted and the next run downloads it again.
                if (!md5String.isEmpty() && !md5String.equalsIgnoreCase(realMd5)) {
                    // wrong file
                    log("Digest needed: " + md5String + " calculated: " + realMd5);
                    tempFile.delete();
                } else {
                    tempFile.renameTo(new File(ZIP_FILE_NAME));
                }
            } catch (IOException ioe) {
                // Wraps the I/O failure in an unchecked exception carrying the accepted version;
                // on the background thread it ends that thread.
                throw new CompletionException(ioe, "Failed to download accepted update to version " + acceptedVerBuild);
            }
        }
        return "";
    }
    
    private static void log(String msg) {
        System.err.println("ClientUpdater: "+ msg );
    }

    /**
     * Logs out in the background, if needed, and then exits.
     */
    public static void logoutAndExit(final int exitCode)
    {
        // build calls logout, and use prints from its argument whether a logout took place before
        // it exits the JVM with the given code.
        new BdProgresslessWorker<Boolean>() {
            @Override
            protected Boolean build() {
                return  logout();
            }

            @Override
            protected void use(Boolean wasLoggedIn) {
                System.err.println( ( wasLoggedIn ? "Logout and" : "Just") + " exiting auto update " );
                exit(exitCode);
            }
        }.start();
    }

    public static void exit(int exitCode) {
        System.exit(exitCode);
    }

    /**
     * Logout if user is logged
     * @return 
     * <br> true if logout was executed
     * <br> false if no need logout
     */
    public static boolean logout() {
        if( NexusUser.loggedIn() ) {
            NexusUser.logout();
            return true;
        } else {
            return false;
        }
    }


}
