package bd.dbentities.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import bd.dataaccess.http.HttpConnection;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.testsupport.StandIn;
import scala.collection.JavaConversions;

/** "Login as Admin" takes the single admin lock; another admin's session holding it is reported. */
public class AdminStoreTest {

    @Test
    public void adminLockHeldByAnotherUserIsReportedUntilReleased() throws Exception {
        String other = StandIn.unique("otheradmin");
        StandIn.ensureUser(other, "pw", Privilege.admin_operations());
        // a second client: its own connection and session
        HttpConnection conn = StandIn.otherClient(other, "pw", "otherhost");
        try {
            assertTrue(new AdminStore(conn).lockAdminFunctions(other).isEmpty());

            NexusUser admin = StandIn.loginAdmin();
            Map<String, String> holder = JavaConversions.mapAsJavaMap(admin.adminStore().lockAdminFunctions("admin"));
            assertEquals(other, holder.get("user"));
            assertFalse(holder.get("host").isEmpty());

            conn.post("logout", null);
            assertTrue("free after the holder logged out (Test Admin Lock)",
                    admin.adminStore().lockAdminFunctions("admin").isEmpty());
            admin.adminStore().unlockAdminFunctions("admin");
        } finally {
            conn.close();
        }
    }

    @Test
    public void userWithoutAdminRightsIsNoAdminAndCannotManageUsers() {
        String name = StandIn.unique("plain");
        StandIn.ensureUser(name, "pw", Privilege.upload_samples());
        NexusUser u = StandIn.login(name, "pw");
        assertFalse(u.adminStore().isAdmin());
        try {
            u.adminStore().createUser(StandIn.unique("x"), "pw", scala.collection.immutable.Map$.MODULE$.<String, String>empty());
            org.junit.Assert.fail("a non-admin created a user");
        } catch (bd.dbentities.io.UserInputException expected) {
            // refused by the server
        }
    }
}
