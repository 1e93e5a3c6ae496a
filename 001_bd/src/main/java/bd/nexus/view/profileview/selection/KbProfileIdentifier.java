/*
 * Identifies a knowledge-base profile entry together with the approval status it is shown under,
 * and exposes the entry's label, audit user and sorted example-case names. Identity is the pair of
 * the entry's KB UUID and approval status, so the same entry under two statuses counts as two
 * identifiers. The pending flag is left out of that identity, so it can change without disturbing
 * hash-based collections. Visitors are dispatched to visitKbProfile.
 */
package bd.nexus.view.profileview.selection;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.kb.domain.ExampleCaseInfo;
import bd.kb.dto.OncologyProfileEntry;
import bd.nexus.view.profileview.ProfileEventType;
import bd.nexus.view.profileview.ProfileIdentifierVisitor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class KbProfileIdentifier extends ProfileIdentifier {
    private final OncologyProfileEntry data;
    private final ApprovalStatus approvalStatus;
    /**
     * Not final and not part of equals or hashCode, so setHasPending may update it while the
     * identifier sits in a set or map.
     */
    private boolean hasPending;
    public KbProfileIdentifier(OncologyProfileEntry data, ApprovalStatus approval, boolean hasPending) {

        this.data = data;
        this.approvalStatus = approval;
        this.hasPending = hasPending;
    }

    /**
     * Maps a knowledge-base event kind to the view's event type: ZYGOSITY becomes AOH, CNV and
     * SEQVAR keep their names, and any other kind throws IllegalStateException.
     */
    public static ProfileEventType kindToType(EventKind k) {
        switch (k) {
            case CNV:
                return ProfileEventType.CNV;
            case ZYGOSITY:
                return ProfileEventType.AOH;
            case SEQVAR:
                return ProfileEventType.SEQVAR;
            default:
                throw new IllegalStateException("Unrecognized event kind: " + k.name());
        }
    }

    public OncologyProfileEntry getDto() {
        return data;
    }

    public boolean hasPending() {
        return hasPending;
    }

    public void setHasPending(boolean pending){
        this.hasPending = pending;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    /**
     * Gives the approval user when the status is APPROVED, otherwise the revision user of the same
     * audit record.
     */
    public String getApprovalOrRevisionUser() {
        return approvalStatus == ApprovalStatus.APPROVED ? data.getAudit().getApprovalUser() : data.getAudit().getRevisionUser();
    }

    /**
     * Builds a new list on each call, sorted alphabetically, so the order of example cases in the
     * entry does not matter.
     */
    public List<String> getSampleNames() {
        return data.getProfile().getData().getExampleCases().stream()
                .map(ExampleCaseInfo::getName)
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public String getName() {
        return data.getProfile().getData().getLabel();
    }

    @Override
    public String toString() {
        String aggProfName = data.getProfile().getData().getLabel();
        return aggProfName + "," + approvalStatus.displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof KbProfileIdentifier) {
            KbProfileIdentifier that = (KbProfileIdentifier) obj;
            return Objects.equals(this.data.getKbId().getUuid(), that.data.getKbId().getUuid()) &&
                    this.approvalStatus == that.approvalStatus;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.data.getKbId().getUuid(), approvalStatus);
    }

    @Override
    public <T> T acceptVisitor(ProfileIdentifierVisitor<T> visitor) {
        return visitor.visitKbProfile(this);
    }
}
