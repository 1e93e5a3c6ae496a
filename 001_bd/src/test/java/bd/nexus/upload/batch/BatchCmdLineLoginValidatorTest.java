/*
 * Runs BatchCmdLineLoginValidator.login for a user who holds upload and process privileges,
 * against the test server. A plain upload-and-process run succeeds and makes that user the current
 * NexusUser. Each of these raises a CompletionException with its own message: asking to overwrite
 * samples, giving a wrong password, or pointing at a port with no server.
 */
package bd.nexus.upload.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Privilege;
import bd.testsupport.StandIn;
import legacy.bd.util.CompletionException;

/** The headless batch uploader's login: server, credentials, then the privileges the run needs. */
public class BatchCmdLineLoginValidatorTest {

    /**
     * Only the port, credentials, overwrite and uploadOnly vary; the host, descriptor name and
     * remaining flags are fixed.
     */
    private static ParsedArguments args(String user, String pw, int port, boolean overwrite, boolean uploadOnly) {
        return new ParsedArguments("localhost", port, user, pw, "descriptor.txt", overwrite, true, true, uploadOnly, false);
    }

    /**
     * Returns the message of the CompletionException that login throws; a login that succeeds
     * fails the test, and the final return is never reached because fail throws.
     */
    private static String refusal(ParsedArguments a) {
        try {
            new BatchCmdLineLoginValidator(a).login();
        } catch (CompletionException e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    @Test
    public void uploaderNeedsTheRightsOfItsRun() throws Exception {
        String user = StandIn.unique("batch");
        StandIn.ensureUser(user, "pw", Privilege.upload_samples(), Privilege.process_samples());
        int port = StandIn.port();
        new BatchCmdLineLoginValidator(args(user, "pw", port, false, false)).login();
        assertEquals(user, NexusUser.user().name());

        // The credentials are right, but the user lacks a delete privilege, so turning on
        // overwrite is refused.
        assertEquals("Invalid Privilege: User does not have valid delete sample privilege(overwrite samples enabled)",
                refusal(args(user, "pw", port, true, false)));
        assertTrue(refusal(args(user, "wrong", port, false, true)).startsWith("Login Failed: "));
        // Swapping the server's port for StandIn.freePort() turns the refusal into one about the
        // server.
        assertTrue(refusal(args(user, "pw", StandIn.freePort(), false, true)).startsWith("Invalid Server"));
    }
}
