/*
 * Drives the admin user screens without a window: CreateUserPanel saves a user with a privilege,
 * UsersPanel lists that user as Active, and logging in as the new user shows the privilege.
 * EditUserPanel then sets status 1 and saves, after which that login is refused. A second test
 * shows the admin store's createUser refusing an existing name with UserInputException and leaving
 * exactly one listed user of that name.
 */
package bd.nexus.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;

import org.junit.Test;

import bd.dbentities.io.UserInputException;
import bd.domainentities.core.Privilege;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/** Admin > Users: add a user, see it listed, make it inactive. */
public class UsersPanelTest {

    @Test
    public void addListAndDeactivateUser() throws Exception {
        StandIn.loginAdmin();
        String name = StandIn.unique("created");
        // With a null parent there is no dialog to close, so exitDialog does nothing and the saved
        // flag is checked instead.
        CreateUserPanel create = new CreateUserPanel(null) {
            @Override
            protected void exitDialog() {
                // no dialog shown headless
            }
        };
        create.userInfoPanel.setUsername(name);
        create.userInfoPanel.setRealname("Created User");
        create.userInfoPanel.setEmail("created@example.org");
        create.userInfoPanel.setPrivilege(Privilege.upload_samples(), true);
        // Every password field gets the same text, so any confirmation field matches the password.
        for (JPasswordField f : Ui.all(create, JPasswordField.class, f -> true)) {
            f.setText("pw1");
        }
        // The assertion right after this line relies on the save having finished by the time
        // Ui.onEdt returns.
        Ui.onEdt(() -> Ui.button(create, create.getActionName()).doClick());
        assertTrue(create.saved);

        UsersPanel users = new UsersPanel(null);
        Ui.onEdt(users::populate);
        // Ui.await retries until the row appears, because rowOf returns -1 while the name is still
        // missing.
        assertTrue("listed", Ui.await(() -> rowOf(users, name) >= 0));
        // Column 3 of the users table holds the status text.
        assertEquals("Active", users.tbl.getTable().getModel().getValueAt(rowOf(users, name), 3));
        assertTrue(StandIn.login(name, "pw1").retrievePrivileges().contains(Privilege.upload_samples()));

        // Logging in as the new user changed the session, so the admin logs back in before
        // editing.
        StandIn.loginAdmin();
        // The overridden exitDialog counts this latch down, so the await below waits up to 20
        // seconds for the save to close the dialog.
        CountDownLatch closed = new CountDownLatch(1);
        EditUserPanel edit = new EditUserPanel(null, name, "Created User", "created@example.org",
                new Privilege[]{Privilege.upload_samples()}, 0) {
            @Override
            protected void exitDialog() {
                closed.countDown();
            }
        };
        // Changing the status from the 0 given to the constructor to 1 is what deactivates the
        // user in this test.
        edit.userInfoPanel.setStatus(1);
        Ui.onEdt(() -> Ui.button(edit, edit.getActionName()).doClick());
        assertTrue(closed.await(20, TimeUnit.SECONDS));
        assertTrue(edit.saved);
        try {
            StandIn.login(name, "pw1");
            fail("an inactive user logged in");
        } catch (UserInputException expected) {
            // refused
        }
    }

    /**
     * Scans the table model and returns the first row whose column 0 equals name, or -1 if none
     * matches, as with an empty table.
     */
    private static int rowOf(UsersPanel users, String name) {
        javax.swing.table.TableModel m = users.tbl.getTable().getModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            if (name.equals(m.getValueAt(r, 0))) {
                return r;
            }
        }
        return -1;
    }

    @Test
    public void duplicateUserNameIsRefused() {
        String name = StandIn.unique("dup");
        StandIn.ensureUser(name, "pw");
        try {
            StandIn.loginAdmin().adminStore().createUser(name, "pw2",
                    scala.collection.immutable.Map$.MODULE$.<String, String>empty());
            fail("created the same user twice");
        } catch (UserInputException expected) {
            // CreateUserPanel shows the message and keeps the dialog open
        }
        // Counting exact name matches, not just checking presence, shows the refused create added
        // no second user of that name.
        assertEquals(1, Arrays.stream(bd.domainentities.core.AdminUtil.listUsers(bd.domainentities.core.NexusUser.user()))
                .filter(u -> u.username().equals(name)).count());
    }
}
