/*
 * Submits a constitutional CNV gain to the remote KB and confirms that it is pending and that an
 * overlap search does not return it. The test then runs an overridden KbReviewer's approve action
 * on the event dispatch thread and waits for approveFinished. Afterwards the search returns the
 * entry once, with the logged-in admin as the approving user.
 */
package bd.nexus.view.cn.drilldown.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.ConstitutionalData;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.ConstitutionalDto;
import bd.testsupport.StandIn;
import bd.testsupport.Ui;

/**
 * An event submitted to the KB is pending until a reviewer approves it (KbReviewer, as
 * ConstitutionalKbReviewer does); only approved entries show as overlaps.
 */
public class KbReviewerTest {

    @Test
    public void submittedEventShowsAsOverlapOnlyAfterApproval() throws Exception {
        RemoteKb kb = StandIn.loginAdmin().remoteKb();
        // A unique label lets the overlap search be narrowed to this test's entry when the KB
        // holds others at the same place.
        String label = StandIn.unique("dup");
        KbId id = kb.putConstitutionalEvent(ConstitutionalDto.builder().build("NCBI Build 37").chr("chr7")
                .start(1000).end(9000).eventKind(EventKind.CNV).event("Gain")
                .data(ConstitutionalData.builder().label(label).classification("Pathogenic").build()).build());
        // The pending entry's audit supplies the revision token that the reviewer passes on to
        // reviewConstitutionalEvent.
        ConstitutionalDto pending = kb.getConstitutionalEvent(id, ApprovalStatus.TO_BE_REVIEWED).get();
        assertTrue(overlaps(kb, label).isEmpty());

        // Counted down by approveFinished; the 20-second bound makes a stalled approval fail the
        // test instead of hanging it.
        CountDownLatch approved = new CountDownLatch(1);
        KbReviewer reviewer = new KbReviewer(id, pending.getAudit().getRevToken(), kb) {
            @Override
            protected void reviewEntry(ReviewOperation operation) {
                remoteKb.reviewConstitutionalEvent(kbId, revToken, operation);
            }

            @Override
            protected void approveFinished() {
                approved.countDown();
            }
        };
        Ui.onEdt(reviewer::onApprove);
        assertTrue(approved.await(20, TimeUnit.SECONDS));
        assertEquals(1, overlaps(kb, label).size());
        assertEquals("admin", overlaps(kb, label).get(0).getAudit().getApprovalUser());
    }

    /**
     * The query range 8000–8500 lies inside the entry's 1000–9000, so the entry matches once
     * approved; the label filter drops any other overlapping entries.
     */
    private static java.util.List<ConstitutionalDto> overlaps(RemoteKb kb, String label) {
        // the chromosome is matched without its "chr" prefix
        java.util.List<ConstitutionalDto> all = kb.searchOverlappingConstitutionalEvents("NCBI Build 37", EventKind.CNV, "7", 8000, 8500);
        all.removeIf(d -> !label.equals(d.getData().getLabel()));
        return all;
    }
}
