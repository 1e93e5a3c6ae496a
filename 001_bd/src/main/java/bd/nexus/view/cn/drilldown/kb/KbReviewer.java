package bd.nexus.view.cn.drilldown.kb;

import bd.kb.RemoteKb;
import bd.kb.cache.KbId;
import bd.kb.cache.RevToken;
import bd.kb.domain.ReviewOperation;
import bd.uiutil.BdProgresslessWorker;

/**
 * Runs an approve or reject review of a KB entry through a BdProgresslessWorker. Subclasses make
 * the remote call in reviewEntry using the stored id, revision token and remote KB. Once the
 * worker's use step runs, reviewFinished dispatches to the approve or reject hook, which do
 * nothing unless overridden.
 */
public abstract class KbReviewer {
    protected final KbId kbId;
    protected final RevToken revToken;
    protected final RemoteKb remoteKb;

    public KbReviewer(KbId kbId, RevToken revToken, RemoteKb remoteKb) {
        this.kbId = kbId;
        this.revToken = revToken;
        this.remoteKb = remoteKb;
    }

    protected abstract void reviewEntry(ReviewOperation operation);

    private void reviewFinished(ReviewOperation operation) {
        if (operation == ReviewOperation.APPROVE) {
            approveFinished();
        } else if (operation == ReviewOperation.REJECT) {
            rejectFinished();
        } else {
            // Only APPROVE and REJECT have hooks; any other operation fails here instead of being
            // silently ignored.
            throw new IllegalStateException("Unrecognized operation " + operation);
        }
    }

    public void onApprove() {
        onReview(ReviewOperation.APPROVE);
    }

    public void onReject() {
        onReview(ReviewOperation.REJECT);
    }

    /**
     * Default no-op so subclasses override only the outcome they care about.
     */
    protected void approveFinished() {

    }

    protected void rejectFinished() {

    }

    private void onReview(ReviewOperation operation) {
        // build makes the review call and use runs the finish hook, so hooks run only if
        // reviewEntry returned without throwing.
        new BdProgresslessWorker<Void>() {
            @Override
            protected Void build() {
                reviewEntry(operation);
                return null;
            }

            @Override
            protected void use(Void val) {
                reviewFinished(operation);
            }
        }.start();
    }
}
