package bd.domainentities.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.testsupport.StandIn;
import legacy.bd.util.CompletionException;
import scala.util.Try;

/**
 * Rules the drill-down edits and every save rest on: one editor per sample, stale writes
 * refused.
 */
public class SampleEditRulesTest {

    @Test
    public void sampleEditedElsewhereRefusesOtherEditorsUntilUnstaged() {
        NexusUser u = StandIn.loginAdmin();
        Project p = u.systemProject();
        Sample s = StandIn.createSample(StandIn.unique("staged"), "edittype");
        // The version is read before staging, so the unstage can be checked to raise it by exactly
        // one.
        int version = s.getVersion();
        // Staged for another user and host, so the logged-in admin counts as a second editor.
        p.stageSample(s, "other", "otherhost");
        assertTrue(p.isSampleStaged(s)._1());
        assertEquals("other", p.isSampleStaged(s)._2());
        try {
            p.stageSample(s, u.name(), NexusUser.hostName());
            fail("two editors");
        } catch (CompletionException expected) {
            // "being edited by other on otherhost"
        }
        // A write through transactSample is refused as a failed Try, not thrown like stageSample's
        // refusal.
        Try<Object> write = p.transactSample(s, () -> "written", u.name(), NexusUser.hostName());
        assertTrue(write.isFailure());

        s.unStage(false);
        assertFalse(p.isSampleStaged(s)._1());
        // Unstaging writes the sample once: version + 1.
        assertEquals(version + 1, p.existingSample(s.name()).get().getVersion());
        assertEquals("written", p.transactSample(s, () -> "written", u.name(), NexusUser.hostName()).get());
    }

    @Test
    public void staleVersionWriteIsRefused() {
        DataStore ds = StandIn.loginAdmin().dataStore();
        Path doc = Path.of("tests", StandIn.unique("doc"));
        // Version 0 creates the document; the returned version is the one the next write has to
        // name.
        long v1 = ds.putDocumentAtVersion(doc, "first", 0);
        ds.putDocumentAtVersion(doc, "second", v1);
        try {
            // v1 is stale once "second" is stored, and the exception reports the version the
            // caller gave.
            ds.putDocumentAtVersion(doc, "lost update", v1);
            fail("stale write accepted");
        } catch (StaleVersionException expected) {
            assertEquals(v1, expected.expectedVersion());
        }
        // The refused write leaves the stored text unchanged.
        assertEquals("second", ds.getDocument(doc).get());
    }
}
