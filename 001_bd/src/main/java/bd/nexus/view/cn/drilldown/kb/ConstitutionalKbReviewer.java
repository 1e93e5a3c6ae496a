/*
 * Sends a review operation for a constitutional event to the remote knowledge base, using the id
 * and revision token held by the base reviewer.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.EventKind;
import bd.kb.domain.ReviewOperation;
import bd.nexus.view.cn.drilldown.table.TracksController;

public class ConstitutionalKbReviewer extends KbEventReviewer {

	public ConstitutionalKbReviewer(TracksController tracksController, EventKind eventKind, KbId regionId, RevToken revToken, RemoteKb remoteKb) {
		super(tracksController, eventKind, regionId, revToken, remoteKb);
	}

	@Override
	protected void reviewEntry(ReviewOperation operation) {
		// The revision token goes with the request together with the entry id.
		remoteKb.reviewConstitutionalEvent(kbId, revToken, operation);
	}
}
