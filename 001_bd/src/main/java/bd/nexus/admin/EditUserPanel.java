package bd.nexus.admin;

import bd.dbentities.io.UserInputException;
import bd.dbentities.util.MapUtil;
import bd.domainentities.core.AdminUtil;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Panel to edit users
 */
public class EditUserPanel extends AbstractUserPanel {
    /**
     * Creates a new panel for editing users.
     * @param parent Parent window.
     * @param username Username of user.
     * @param realname Realname of user.
     * @param email Email address.
     * @param privilegeArray Array of privileges for user.
     */
    EditUserPanel(final Window parent, final String username, final String realname, final String email,
                  final Privilege[] privilegeArray, final int status) {
        // Passes false to the superclass, which the constructor of the panel used for adding users
        // presumably sets differently; the fields below are filled only after the superclass has
        // built userInfoPanel.
        super(parent, false);
        // initialize name, privileges, and email address of user
        userInfoPanel.setUsername(username);
        userInfoPanel.setRealname(realname);
        userInfoPanel.setEmail(email);
        userInfoPanel.setStatus(status);
        for (int i = 0; i < privilegeArray.length; i++) {
            userInfoPanel.setPrivilege(privilegeArray[i], true);
        }

        // The only account that should not need to have its status changed is the admin account.
        if ("admin".equals(username)) {
        	userInfoPanel.disableStatusChange();
        }
    }

    protected String getTitle() {
        return "Modify User";
    }

    protected void performSave() {
        // Without a logged-in user there is no admin store to write to, so the save is silently
        // skipped and the dialog stays open.
        if (NexusUser.user() == null) {
            return;
        }

        // All panel values are read here on the event thread; the worker below uses only these
        // copies, never the Swing components.
        final Map<String, String> attributes = new HashMap<String, String>();
        final NexusUser user = NexusUser.user();
        final String userName = userInfoPanel.getUsername();
        final Privilege[] privileges = userInfoPanel.getPrivileges();
        attributes.put(NexusUser.REALNAME(), userInfoPanel.getRealName());
        attributes.put(NexusUser.EMAIL(), userInfoPanel.getEmail());
        attributes.put(NexusUser.STATUS(), Integer.toString(userInfoPanel.getStatus()));
        final String pw = userInfoPanel.getPassword();

        new BdProgresslessWorker<Boolean>() {
            protected Boolean build() {
                try {
                    // Privileges are written after the user record, so an input error from
                    // updateUser leaves the privileges unchanged.
                    user.adminStore().updateUser(userName, pw, MapUtil.convertToScala(attributes));

                    AdminUtil.updatePrivileges(user, userName, privileges);

                    // An empty or null password means "keep the current one", so the hook fires
                    // only when a new password was entered.
                    if (pw != null && !pw.isEmpty()) {
                        pwdChanged(userName, pw);
                    }
                } catch (final UserInputException uiex) {
                    // The error dialog must be raised on the event thread because build() runs on
                    // the worker thread.
                    SwingUtilities.invokeLater(new Runnable() { public void run() {
                        JOptionPane.showMessageDialog(dialog, uiex.getMessage());
                    } });
                    return false;
                }
                return true;
            }

            protected void use(final Boolean didSave) {
                // Runs after build() with its result; false records that nothing was saved, and
                // the dialog closes either way.
                saved = didSave;
                exitDialog();
            }
        }.start();
    }

    protected void pwdChanged(String user, String pwd) {
        // Hook for subclasses; does nothing by default.
    }
}
