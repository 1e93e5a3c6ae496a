/*
 * Modal dialog that offers a client software update and downloads it. testAndShow looks up the
 * update candidate in the background and, for a "new" or "forget" state, shows its readme with Not
 * now, Don't remind me again and Proceed choices. willDownloadUpdate runs at startup and either
 * downloads an already accepted newer build at once or, for admins, shows the readme of a new
 * candidate. The choices run accept or forget on the user's update client in a background worker;
 * an accepted update at startup switches the dialog to a download view, and doNotProceed then
 * tells the startup caller to log out and exit.
 */
package bd.nexus;

import bd.common.swupdate.MajorMinorBuild;
import bd.dbentities.core.SoftwareUpdateClient;
import bd.domainentities.core.NexusUser;
import bd.support.updater.ClientUpdater;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIResources;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class NCSoftwareUpdateUI extends JDialog {

    /**
     * True when the dialog is opened from willDownloadUpdate; only then does an accepted update
     * start a download in place of closing.
     */
    private boolean atStartup;
    /**
     * Set once the download view is shown; willDownloadUpdate reads it after the modal dialog
     * returns to decide whether to exit.
     */
    private boolean doNotProceed;

    public NCSoftwareUpdateUI(JFrame frame, String versionString, boolean atStartup) {
        super(frame, "Update to " + versionString);
        this.atStartup = atStartup;
        this.doNotProceed = false;
        setSize(DialogUtil.getHeightRelativeScreenSize(0.4, 0.4));
        // Being modal, setVisible(true) in showAcceptUpdates blocks the caller until the dialog is
        // disposed.
        setModal(true);
    }

    /**
     * Replaces the dialog content with the readme shown as read-only HTML above a row of the three
     * actions, then shows the dialog.
     */
    private void showAcceptUpdates(String readmeString) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JEditorPane pane = new JEditorPane("text/html", readmeString);
        pane.setEditable(false);
        panel.add(new JScrollPane(pane,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
        Action proceedAction = new AbstractAction("Proceed") {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(true);
            }
        };
        Action dontRemindAction = new AbstractAction("Don't remind me again") {
            @Override
            public void actionPerformed(ActionEvent e) {
                perform(false);
            }
        };
        Action notNowAction = new AbstractAction("Not now") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Not now only closes the dialog and leaves the update state as it is.
                done(true);
            }
        };
        panel.add(UIUtil.createActionPanel(new Action[]{notNowAction, dontRemindAction, proceedAction}, true, 3));
        Container container = getContentPane();
        container.removeAll();
        container.add(panel);
        container.repaint();
        setVisible(true);
    }

    /**
     * accept true calls the client's accept, false forgets the last candidate; both run in the
     * worker's build, and use then acts on the Boolean result.
     */
    private void perform(boolean accept) {
        new BdProgresslessWorker<Boolean>() {
            @SuppressWarnings("LocalVariableHidesMemberVariable")
            SoftwareUpdateClient updater = NexusUser.user().softwareUpdater();

            @Override
            protected Boolean build() {
                // The candidate build is read first because the forget path and the log lines need
                // it.
                final String cand_vb = updater.getLastCandidateVersionBuild();
                if (accept) {
                    final String minSrvVersion = updater.serverUpgradeVersion();
                    // An empty minimum server version means no server upgrade is needed; otherwise
                    // nothing is accepted, the message is thrown as CompletionException on the
                    // event thread, and build returns false so the dialog closes.
                    if (minSrvVersion.isEmpty()) {
                        if (updater.accept()) {
                            final String version_build = updater.getAcceptedVersionBuild();
                            System.err.println("Accepted update " + version_build);
                            return true;
                        } else {
                            System.err.println("Accept update failed: " + cand_vb);
                            return false;
                        }
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                String msg =
                                        "This client update is compatible with minimum server version "
                                        + minSrvVersion + ".\n"
                                        + "Your server needs to be updated to be compatible with this client update.";
                                throw new CompletionException(msg);
                            }
                        });
                        return false;
                    }
                } else {
                    if (updater.forgetCandidate(cand_vb)) {
                        // Forgetting counts as success only if no new candidate remains and the
                        // forgotten build is not the accepted one.
                        if (!updater.hasNewCandidate() && !cand_vb.equals(updater.getAcceptedVersionBuild())) {
                            System.err.println("Rejected update " + cand_vb);
                            return true;
                        } else {
                            System.err.println("Buggy forget update");
                            return false;
                        }
                    } else {
                        System.err.println("Forget update failed");
                        return false;
                    }
                }
            }

            @Override
            protected void use(Boolean result) {
                // Only an accepted update at startup moves on to the download view; every other
                // case disposes the dialog.
                if (accept && result && atStartup) {
                    downloadUpdateZip();
                } else {
                    done(result);
                }
            }
        }.start();
    }

    /**
     * Swaps in a waiting view with an animated image and sets doNotProceed, then loads the update
     * zip for the running build in the background; later() replaces the text with a restart
     * notice.
     */
    private void downloadUpdateZip() {
        doNotProceed = true;
        Container container = getContentPane();
        container.removeAll();
        // The image URL is resolved from the resources so the HTML pane can load it by address.
        String url = UIResources.getResourceUrl("prgimage.gif").toString();
        String txt = "<html><center><h2>Downloading software update</h2><br"
                + "<img src=\"" + url + "\" height=\"200\" width=\"200\"></img></center> </html>";
        final JEditorPane ep = new JEditorPane("text/html", txt);
        ep.setEditable(false);
        container.add(ep);
        container.revalidate();

        new BdProgresslessWorker<String>() {
            @Override
            protected String build() {
                return ClientUpdater.loadUpdateZip(
                        NxClinicalAppInfo.getInstance().versionBuildString()
                        );
            }

            @Override
            protected void later() {
                ep.setText(
                        "<html><center><h2>"
                        + " Download finished!"
                        + "<br>"
                        + "<hr>Close this window and restart application to apply updates</h3></center></html>"
                        );
                container.revalidate();

            }

        }.start();
    }

    private void done(boolean how) {
        dispose();
    }

    /**
     * Returns true when startup should not continue. An accepted build newer than the running one
     * hides the frame and queues a download dialog followed by exit; for admins with a new
     * candidate the readme dialog blocks modally and decides the result. Returns false when
     * neither applies.
     */
    public static boolean willDownloadUpdate(final JFrame frame, final boolean isAdmin) {
        final SoftwareUpdateClient updateClient = NexusUser.user().softwareUpdater();
        final String readmeString = isAdmin && updateClient.hasNewCandidate() ? updateClient.freshReadmeText() : null;
        final String updateVersionBuild = updateClient.getAcceptedVersionBuild();
        final String currentVersion = "v" + NxClinicalAppInfo.getInstance().versionBuildString();
        final MajorMinorBuild own = new MajorMinorBuild(currentVersion);
        // An accepted build that is null, empty or not higher than the running build falls through
        // to the readme check.
        if (updateVersionBuild != null
                && !updateVersionBuild.isEmpty()
                && new MajorMinorBuild(updateVersionBuild).higherThan(own)) {
            frame.setVisible(false);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    NCSoftwareUpdateUI updateUI
                            = NCSoftwareUpdateUI.createCentered(frame, updateVersionBuild, true);
                    updateUI.downloadUpdateZip();
                    updateUI.setVisible(true);
                    // setVisible on the modal dialog blocks until it is closed, so
                    // logoutAndExit(0) runs only after the user closes the download window.
                    ClientUpdater.logoutAndExit(0);
                }
            });
            return true;
        } else if (readmeString != null) {
            NCSoftwareUpdateUI updateUI
                    = NCSoftwareUpdateUI.createCentered(frame, updateClient.getLastCandidateVersionBuild(), true);
            frame.setVisible(false);
            // Blocks while the modal dialog is open; the choice made inside decides doNotProceed.
            updateUI.showAcceptUpdates(readmeString);
            // Only a download started through Proceed sets doNotProceed; then the app logs out and
            // exits instead of showing the frame again.
            if (updateUI.doNotProceed) {
                ClientUpdater.logout();
                ClientUpdater.exit(0);
            } else {
                frame.setVisible(true);
            }
            return updateUI.doNotProceed;
        } else {
            return false;
        }
    }

    /**
     * Manual check: off the event thread it reads the candidate state, and only "new" or "forget"
     * yield a version and readme pair; any other state ends in a CompletionException saying no
     * update is available.
     */
    public static void testAndShow(final JFrame frame) {
        new BdProgresslessWorker<Pair<String, String>>() {
            @Override
            protected Pair<String, String> build() {
                final SoftwareUpdateClient updateClient = NexusUser.user().softwareUpdater();
                String state = updateClient.getCandidateState();
                if (!(state.equals("new") || state.equals("forget")))
                    return null;
                return Pair.create(updateClient.getLastCandidateVersionBuild(),
                                   updateClient.readmeText());
            }

            @Override
            protected void use(Pair<String, String> versionReadme) {
                if (versionReadme != null) {
                    NCSoftwareUpdateUI.showDialog(frame, versionReadme);
                } else {
                    throw new CompletionException("No new update is available");
                }
            }
        }.start();
    }

    private static void showDialog(final JFrame frame, final Pair<String, String> versionReadme) {
         NCSoftwareUpdateUI updateUI
                = NCSoftwareUpdateUI.createCentered(frame, versionReadme.first, false);
         updateUI.showAcceptUpdates(versionReadme.second);
    }

    private static NCSoftwareUpdateUI createCentered(final JFrame frame,
                                                     final String versionString,
                                                     final boolean atStartup) {
        NCSoftwareUpdateUI updateUI
                = new NCSoftwareUpdateUI(frame, versionString, atStartup);
        // Centered on the frame before the caller makes it visible.
        DialogUtil.center(frame, updateUI);
        return updateUI;
    }

}
