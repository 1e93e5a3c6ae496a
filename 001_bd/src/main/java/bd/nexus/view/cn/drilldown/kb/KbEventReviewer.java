package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.table.TracksController;

/**
 * Reviewer for KB region events that, after a review completes, refreshes the affected KB region
 * tracks for its event kind. Approval refreshes both the approved and the to-be-reviewed tracks,
 * while rejection refreshes only the to-be-reviewed one. The remote review call itself is left to
 * subclasses.
 */
public abstract class KbEventReviewer extends KbReviewer {
    private final TracksController tracksController;
    private final EventKind eventKind;

    KbEventReviewer(TracksController tracksController, EventKind eventKind, KbId regionId, RevToken revToken, RemoteKb remoteKb) {
        super(regionId, revToken, remoteKb);
        this.tracksController = tracksController;
        this.eventKind = eventKind;
    }

    /**
     * An approval can change both tracks, so both are refreshed.
     */
    protected void approveFinished() {
        tracksController.updateKbRegionTrack(eventKind, ApprovalStatus.APPROVED);
        tracksController.updateKbRegionTrack(eventKind, ApprovalStatus.TO_BE_REVIEWED);
    }

    protected void rejectFinished() {
        tracksController.updateKbRegionTrack(eventKind, ApprovalStatus.TO_BE_REVIEWED);
    }
}
