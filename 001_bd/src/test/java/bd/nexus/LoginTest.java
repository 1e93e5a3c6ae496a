package bd.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import bd.dbentities.EventConstants$;
import bd.dbentities.SeqVarConstants$;
import bd.dbentities.io.FailedHttpConnection;
import bd.dbentities.io.UserInputException;
import bd.dbentities.query.QueryClient;
import bd.domainentities.SampleClass;
import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.domainentities.core.SampleType;
import bd.nexus.admin.LicenseInfo;
import bd.nexus.admin.customdata.CustomVcfTypeTemplate;
import bd.nexus.admin.linkedsamples.LinkLabelsAccessor;
import bd.nexus.hpo.HpoUiHelper;
import bd.nexus.resource.NexusResources;
import bd.nexus.upload.SampleReferenceFiles;
import bd.testsupport.StandIn;

/** Log in, change password, log out: the steps of NexusMainFrame.login without its UI. */
public class LoginTest {
    /**
     * Must match NexusMainFrame.MIN_SERVER_VERSION, since the server-build check below uses this
     * copy.
     */
    private static final int MIN_SERVER_VERSION = 21; // NexusMainFrame.MIN_SERVER_VERSION

    @Test
    public void adminLoginPassesTheGatesAndPreloads() throws Exception {
        NexusUser u = StandIn.loginAdmin();
        // Created before the preload, so listNames below has to include it.
        SampleType cyto = StandIn.sampleType(StandIn.unique("Postnatal"), SampleClass.ARRAY_ONLY());
        assertTrue(u.adminStore().isAdmin());
        u.softwareUpdater().initializeVersionBuild(NxClinicalAppInfo.getInstance().versionBuildString());
        // With the running build recorded, no update is pending.
        assertFalse("no update pending", NCSoftwareUpdateUI.willDownloadUpdate(null, true));

        QueryClient q = u.queryClient();
        // This client is version 7.0, which has to be at least the server's minimum client
        // version.
        assertTrue(7.0 >= q.queryMinClientVersion());
        assertTrue(NxClinicalAppInfo.getInstance().buildVersion() >= q.queryMinClientBuild());
        // The server build must be at least 21, the client's minimum.
        assertTrue(q.queryRequiredServerBuild() >= MIN_SERVER_VERSION);
        assertTrue(u.retrievePrivileges().contains(Privilege.admin_operations()));

        // createInstance has to come before instance().
        LicenseInfo.createInstance(u);
        LicenseInfo.instance().setDaysTilExpired(q.queryDaysUntilExpired());

        RegionSymbolTracksByBuild tracks = new RegionSymbolTracksByBuild();
        Map<String, List<String>> builds = NexusResources.getInstance().getOrganismBuildMap();
        assertFalse(builds.isEmpty());
        // Every build of every organism must load and give region defaults.
        for (Map.Entry<String, List<String>> org : builds.entrySet()) {
            for (String build : org.getValue()) {
                tracks.loadBuild(org.getKey(), build);
                assertNotNull(build, tracks.getRegionDefaultsForBuild(build));
            }
        }
        assertTrue(java.util.Arrays.asList(SampleType.listNames(u.systemDataStore())).contains(cyto.name()));
        // Each sample type's region lists and VCF field parameters have to load without throwing.
        for (String t : SampleType.listNames(u.systemDataStore())) {
            SampleType st = new SampleType(u.systemDataStore(), t);
            RegionManager.getInstance().getRegionLists(st.getOrganism(), st.getBuild());
            CustomVcfTypeTemplate.loadFieldParams(st.getSNVDataType(), u.systemDataStore());
        }
        SampleReferenceFiles.getInstance().updateAgilentGenotypes(NexusResources.getInstance().getAgilentRefGenotypes());
        SampleReferenceFiles.getInstance().updateCnReferences(u.systemDataStore());
        // The sequence-variant event types, consequences and predictions come from the resource
        // store, as at login.
        SeqVarConstants$.MODULE$.setSeqVarEvents(EventConstants$.MODULE$.getSeqVarEventTypes(u.resourceStore()));
        SeqVarConstants$.MODULE$.setSeqVarConsequences(EventConstants$.MODULE$.getSeqVarConsequences(u.resourceStore()));
        SeqVarConstants$.MODULE$.setSeqVarPredictions(EventConstants$.MODULE$.getSeqVarPredictions(u.resourceStore()));
        new LinkLabelsAccessor(u.systemStore().systemData()).loadMeaningsSync();
        assertNotNull("HPO preloaded", HpoUiHelper.loadBlockingFromServer(u.resourceStore()));
    }

    @Test
    public void wrongPasswordOrUnknownServerFailsTheLogin() throws Exception {
        StandIn.port();
        try {
            // A wrong password fails with UserInputException, which is told apart from a
            // connection failure.
            StandIn.login("admin", "not-the-password");
            fail("logged in with a wrong password");
        } catch (UserInputException expected) {
            // shown by the login screen
        }
        try {
            // Nothing listens on a free port, so the login fails with FailedHttpConnection.
            NexusUser.login(StandIn.config(), "http", "localhost", StandIn.freePort(), "admin", StandIn.ADMIN_PW);
            fail("logged in to a server that is not there");
        } catch (FailedHttpConnection expected) {
            // NexusMainFrame reports the connection failure
        }
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        String name = StandIn.unique("pwuser");
        StandIn.ensureUser(name, "old-pw");
        NexusUser u = StandIn.login(name, "old-pw");
        try {
            u.updatePassword("wrong-current", "new-pw");
            fail("password changed without the current one");
        } catch (UserInputException expected) {
            // ChangePasswordDialog shows the message
        }
        u.updatePassword("old-pw", "new-pw");
        // The new password logs in.
        assertEquals(name, StandIn.login(name, "new-pw").name());
        try {
            StandIn.login(name, "old-pw");
            fail("old password still accepted");
        } catch (UserInputException expected) {
            // refused
        }
    }

    @Test
    public void logoutEndsTheSessionAndFreesTheAdminLock() {
        NexusUser admin = StandIn.loginAdmin();
        // An empty result means the lock was taken.
        assertTrue(admin.adminStore().lockAdminFunctions(admin.name()).isEmpty());
        // Set as the login sets it after taking the lock.
        admin.adminGranted_$eq(true);
        // The logout has to release the admin lock.
        NexusUser.logout();
        assertFalse(NexusUser.loggedIn());

        String other = StandIn.unique("admin2");
        StandIn.ensureUser(other, "pw2", Privilege.admin_operations());
        NexusUser second = StandIn.login(other, "pw2");
        // Another admin account can take the lock only if the logout released it.
        assertTrue("lock released by the logout", second.adminStore().lockAdminFunctions(other).isEmpty());
        NexusUser.logout();
    }
}
