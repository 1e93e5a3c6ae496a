package bd.kb.cache;

import bd.kb.domain.ApprovalStatus;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;
import java.util.Date;

/**
 * Review state and history of an entry revision: its status, who last revised it and when, who
 * approved it and when, and the token of its current state.
 */
public final class Audit {
    private final ApprovalStatus status;
    private final String revisionUser;
    private final Date revisionDate;
    private final String approvalUser;
    @JsonProperty
    private final Date approvalDate;
    private final RevToken revToken;

    /**
     * Names the constructor parameters for deserializers that build the immutable object through
     * them.
     */
    @ConstructorProperties({"status", "revisionUser", "revisionDate", "approvalUser", "approvalDate", "revToken"})
    public Audit(ApprovalStatus status, String revisionUser, Date revisionDate, String approvalUser,
                 Date approvalDate, RevToken revToken) {
        this.status = status;
        this.revisionUser = revisionUser;
        this.revisionDate = revisionDate;
        this.approvalUser = approvalUser;
        this.approvalDate = approvalDate;
        this.revToken = revToken;
    }

    /** The audit of a new submission or revision: pending review, revised by the user now. */
    public static Audit createInitial(String user, Date date) {
        // No approver yet, and a fresh token.
        return new Audit(ApprovalStatus.TO_BE_REVIEWED, user, date, null, null, RevToken.next());
    }

    /** The audit after the user changed the revision's content. */
    public Audit revised(String user, Date date) {
        // Keeps the status and approval fields; only the reviser, the date and the token change.
        return new Audit(status, user, date, approvalUser, approvalDate, RevToken.next());
    }

    /** The audit after the user approved the revision. */
    public Audit approved(String user, Date date) {
        // Keeps who last revised it; the approver and date are replaced.
        return new Audit(ApprovalStatus.APPROVED, revisionUser, revisionDate, user, date, RevToken.next());
    }

    /** The audit after a status change that is not an approval (rejection, archiving). */
    public Audit withStatus(ApprovalStatus newStatus) {
        // Every factory here issues a new token, so any change, a status change included,
        // invalidates tokens read before it.
        return new Audit(newStatus, revisionUser, revisionDate, approvalUser, approvalDate, RevToken.next());
    }

    public ApprovalStatus getStatus() {
        return status;
    }

    public String getRevisionUser() {
        return revisionUser;
    }

    public Date getRevisionDate() {
        return revisionDate;
    }

    public String getApprovalUser() {
        return approvalUser;
    }

    public RevToken getRevToken() {
        return revToken;
    }
}
