/*
 * Drives a real NexusMainFrame through an admin login while another client holds the admin lock,
 * then checks the Help menu. A second user with admin privileges logs in over a separate
 * HttpConnection and takes the lock. doLogin is then invoked by reflection on the event thread,
 * the busy-lock question is answered Yes, and the test waits for a Test Admin Lock item. After the
 * other client logs out, clicking that item must show a dialog titled Admin Lock is Free.
 */
package bd.nexus;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import bd.dataaccess.http.HttpConnection;
import bd.dbentities.core.AdminStore;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.nexus.ui.config.preferences.NexusPreferences;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * A login as admin while another session holds the admin lock offers Help > Test Admin Lock,
 * which tells when the lock is free again (NexusMainFrame needs a display).
 */
public class TestAdminLockMenuTest {

    @Test
    public void busyLockAtLoginAddsTestAdminLock() throws Exception {
        // The frame cannot be created without a display, so the test is skipped instead of
        // failing.
        Assume.assumeFalse("NexusMainFrame needs a display", GraphicsEnvironment.isHeadless());
        String other = StandIn.unique("lockholder");
        StandIn.ensureUser(other, "pw", Privilege.admin_operations());
        NexusUser.logout();
        HttpConnection holder = StandIn.otherClient(other, "pw", "elsewhere");
        assertTrue(new AdminStore(holder).lockAdminFunctions(other).isEmpty());

        NexusMainFrame[] mf = new NexusMainFrame[1];
        Ui.onEdt(() -> mf[0] = new NexusMainFrame());
        NexusPreferences prefs = new NexusPreferences();
        prefs.getServerConnectivityPreferences().setPort(StandIn.port());
        // nexusPreferences is private, so reflection puts in preferences that point at
        // StandIn.port() before the login reads them.
        Field f = NexusMainFrame.class.getDeclaredField("nexusPreferences");
        f.setAccessible(true);
        f.set(mf[0], prefs);
        Method doLogin = NexusMainFrame.class.getDeclaredMethod("doLogin", String.class, char[].class, boolean.class);
        doLogin.setAccessible(true);
        Ui.onEdt(() -> {
            try {
                doLogin.invoke(mf[0], "admin", StandIn.ADMIN_PW.toCharArray(), true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // "Admin Lock is Busy ... continue without admin privileges?": Yes
        JDialog[] ask = new JDialog[1];
        // The first JDialog that is showing is taken as the busy-lock question. Ui.await polls
        // until such a dialog appears.
        assertTrue(Ui.await(() -> (ask[0] = (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null)) != null));
        // queued behind the dialog's componentShown, which resets the option pane's value
        Ui.onEdt(() -> SwingUtilities.invokeLater(() -> Ui.button(ask[0], "Yes").doClick()));
        // Index 1 of the menu bar is taken to be the Help menu.
        JMenu help = mf[0].getJMenuBar().getMenu(1);
        try {
            // looked at on the event thread, i.e. before or after the whole of the login's finishUp
            JMenuItem[] item = new JMenuItem[1];
            assertTrue(Ui.await(() -> {
                try {
                    Ui.onEdt(() -> item[0] = (JMenuItem) Arrays.stream(help.getMenuComponents()).filter(c ->
                            c instanceof JMenuItem && "Test Admin Lock".equals(((JMenuItem) c).getText())).findFirst().orElse(null));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return item[0] != null;
            }));
            // Logging the holder out ends its session, and the test expects this to free the admin
            // lock before the item is clicked.
            holder.post("logout", null);
            SwingUtilities.invokeLater(item[0]::doClick);
            assertTrue(Ui.await(() -> Arrays.stream(Window.getWindows())
                    .anyMatch(w -> w instanceof JDialog && w.isShowing() && "Admin Lock is Free".equals(((JDialog) w).getTitle()))));
        } finally {
            Ui.onEdt(mf[0]::dispose);
            NexusUser.logout();
            holder.close();
        }
    }
}
