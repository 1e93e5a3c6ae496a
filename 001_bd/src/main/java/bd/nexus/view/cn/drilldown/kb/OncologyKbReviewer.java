/*
 * Oncology reviewer: it passes every constructor argument to KbEventReviewer, and reviewEntry
 * sends the operation to remoteKb.reviewOncologyEvent together with the inherited kbId and
 * revToken.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.nexus.view.cn.drilldown.table.TracksController;

public class OncologyKbReviewer extends KbEventReviewer {

    public OncologyKbReviewer(TracksController tracksController, EventKind eventKind, KbId regionId, RevToken revToken,
                              RemoteKb remoteKb) {
        super(tracksController, eventKind, regionId, revToken, remoteKb);
    }

    @Override
    protected void reviewEntry(ReviewOperation operation) {
        remoteKb.reviewOncologyEvent(kbId, revToken, operation);
    }
}
