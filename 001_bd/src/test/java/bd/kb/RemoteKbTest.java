package bd.kb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.OncologyData;
import bd.kb.domain.ReviewOperation;
import bd.kb.dto.OncologyDto;
import bd.kb.dto.OncologyProfile;
import bd.testsupport.StandIn;
import legacy.bd.util.CompletionException;

/** KB revision and approval rules the KB dialogs and profile controls rest on. */
public class RemoteKbTest {

    /**
     * Passes only when the action throws CompletionException; any other exception escapes and
     * fails the test.
     */
    private static void refused(Runnable r) {
        try {
            r.run();
            fail("accepted");
        } catch (CompletionException expected) {
            // shown as "KB Submission Declined"
        }
    }

    @Test
    public void revisionsOneAtATimeWithTheCurrentTokenAndApprovalArchivesTheOld() {
        RemoteKb kb = StandIn.loginAdmin().remoteKb();
        OncologyDto dto = OncologyDto.builder().build("NCBI Build 38").chr("chr17").start(7500000).end(7700000)
                .eventKind(EventKind.SEQVAR).event("snv").data(OncologyData.builder().label(StandIn.unique("tp53")).build()).build();
        KbId first = kb.putOncologyEvent(dto);
        RevToken firstToken = kb.getOncologyEvent(first, ApprovalStatus.TO_BE_REVIEWED).get().getAudit().getRevToken();
        // A revision of an entry that is still waiting for review is refused.
        refused(() -> kb.createRevisionOncologyEntry(kb.getOncologyEvent(first, ApprovalStatus.TO_BE_REVIEWED).get()));
        kb.reviewOncologyEvent(first, firstToken, ReviewOperation.APPROVE);
        // The same approval with the same token is refused the second time.
        refused(() -> kb.reviewOncologyEvent(first, firstToken, ReviewOperation.APPROVE));

        OncologyDto approved = kb.getOncologyEvent(first, ApprovalStatus.APPROVED).get();
        approved.getData().setClassification("Tier I");
        // A revision keeps the entry's UUID and gets revision 2.
        KbId second = kb.createRevisionOncologyEntry(approved);
        assertEquals(first.getUuid(), second.getUuid());
        assertEquals(2, second.getRevision());
        // A second revision is refused while the first one is still waiting for review.
        refused(() -> kb.createRevisionOncologyEntry(approved));
        // The token of revision 1 does not approve revision 2; each revision has its own token.
        refused(() -> kb.reviewOncologyEvent(second, firstToken, ReviewOperation.APPROVE));

        RevToken secondToken = kb.getOncologyEvent(second, ApprovalStatus.TO_BE_REVIEWED).get().getAudit().getRevToken();
        // Approving revision 2 moves revision 1 from APPROVED to ARCHIVED.
        kb.reviewOncologyEvent(second, secondToken, ReviewOperation.APPROVE);
        assertFalse(kb.getOncologyEvent(first, ApprovalStatus.APPROVED).isPresent());
        assertTrue(kb.getOncologyEvent(first, ApprovalStatus.ARCHIVED).isPresent());
        assertEquals("Tier I", kb.getOncologyEvent(second, ApprovalStatus.APPROVED).get().getData().getClassification());

        // Archiving removes the entry from APPROVED, and archiving it again is refused.
        kb.archiveOncologyEvent(second);
        assertFalse(kb.getOncologyEvent(second, ApprovalStatus.APPROVED).isPresent());
        refused(() -> kb.archiveOncologyEvent(second));
    }

    @Test
    public void profileNameIsUniquePerBuild() {
        RemoteKb kb = StandIn.loginAdmin().remoteKb();
        String name = StandIn.unique("Profile");
        kb.putOncologyProfile(profile("NCBI Build 37", name));
        // Names are compared without case within one build; the same name under another build is
        // accepted.
        refused(() -> kb.putOncologyProfile(profile("NCBI Build 37", name.toUpperCase())));
        kb.putOncologyProfile(profile("NCBI Build 38", name));
    }

    static OncologyProfile profile(String build, String name) {
        return OncologyProfile.builder().build(build).data(OncologyData.builder().label(name).build()).build();
    }
}
