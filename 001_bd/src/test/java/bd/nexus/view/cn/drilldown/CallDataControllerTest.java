/*
 * Builds a sample with a gain on chr1 and a loss on chr2 and edits its calls through a
 * ReviewSession's controller. The sample is then reopened from the current user's system project,
 * so the assertions read what was saved. Adding a loss over the tail of the gain trims the gain
 * and leaves an audit note. Deleting the chr2 call moves it to the deleted-call table, and
 * restoreEvents brings it back.
 */
package bd.nexus.view.cn.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.testsupport.StandIn;
import legacy.bd.cgh.ValuedRegions;

/**
 * CN call edits in the review (CallDataController, as the CN track menus and the table's
 * delete/restore use it); each edit is saved (PersistenceManager) and the sample reopens with it.
 */
public class CallDataControllerTest {

    /**
     * Looks the sample up by name in the project instead of reusing the edited object, so every
     * check sees stored state.
     */
    private static ReviewSession reopen(Sample s) throws Exception {
        return new ReviewSession(NexusUser.user().systemProject().sample(s.name()));
    }

    @Test
    public void addedCallTrimsTheOverlappedOneAndDeletedCallsCanBeRestored() throws Exception {
        StandIn.loginAdmin();
        // The arguments come in groups of chromosome, start, end and value: a gain at chr1
        // 1,000,000-2,000,000 and a loss at chr2 5,000,000-9,000,000.
        Sample s = ReviewSession.sampleWithCalls("chr1", 1000000, 2000000, 1, "chr2", 5000000, 9000000, -1);
        ReviewSession review = new ReviewSession(s);
        // The new loss at 1,500,000-3,000,000 overlaps the gain's tail, so the gain must now end
        // one base before it, at 1,499,999.
        review.edit(() -> review.controller.addCall(CallDetails.CallType.CN,
                ValuedRegions.create(review.organism, "chr1", 1500000, 3000000, -1)));
        review.edit(() -> review.controller.deleteIndexes(review.row("chr2", 5000000)));

        ReviewSession reopened = reopen(s);
        // Two calls remain, the trimmed gain and the new loss; the deleted chr2 call is not
        // counted.
        assertEquals(2, reopened.controller.getCallDetailsCount());
        CallDetails trimmed = reopened.controller.getDetail(reopened.row("chr1", 1000000));
        assertEquals(1499999, trimmed.region.end(), 0);
        assertEquals(1, trimmed.value);
        assertTrue(trimmed.audit.stream().anyMatch(n -> n.note.contains("region changed from")));
        assertEquals(-1, reopened.controller.getDetail(reopened.row("chr1", 1500000)).value);
        assertEquals(1, reopened.controller.getDeletedCallTableModel().getCount());

        reopened.edit(() -> reopened.controller.restoreEvents(new int[]{0}));
        ReviewSession restored = reopen(s);
        // Restoring row 0 of the deleted table brings the count back to three and empties that
        // table.
        assertEquals(3, restored.controller.getCallDetailsCount());
        assertEquals(-1, restored.controller.getDetail(restored.row("chr2", 5000000)).value);
        assertEquals(0, restored.controller.getDeletedCallTableModel().getCount());
    }
}
