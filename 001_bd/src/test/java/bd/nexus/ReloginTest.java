/*
 * Checks that a password change followed by a new login leaves objects from the first login
 * usable. The user first takes the admin lock, sets adminGranted and creates a sample. After the
 * relogin, the home project from the first login must still find that sample, and the current user
 * must still have admin rights.
 */
package bd.nexus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.Project;
import bd.testsupport.StandIn;

/** The relogin after a change of your own password (NexusMainFrame.relogin). */
public class ReloginTest {

    @Test
    public void objectsBuiltAtLoginKeepWorkingAfterTheRelogin() {
        String name = StandIn.unique("relogin");
        StandIn.ensureUser(name, "old-pw", Privilege.admin_operations());
        NexusUser u = StandIn.login(name, "old-pw");
        assertTrue(u.adminStore().lockAdminFunctions(name).isEmpty());
        u.adminGranted_$eq(true);
        String sample = StandIn.unique("relogin-sample");
        StandIn.createSample(sample, StandIn.unique("relogintype"));
        Project home = u.systemProject(); // as NewHomePanel holds it

        // The password is changed through the first session before the second login, so that login
        // has to use new-pw.
        u.updatePassword("old-pw", "new-pw");
        StandIn.login(name, "new-pw");
        assertTrue("Home search after the relogin", home.existingSample(sample).isDefined());
        assertTrue("admin rights kept", NexusUser.user().adminGranted());
        NexusUser.logout();
    }
}
