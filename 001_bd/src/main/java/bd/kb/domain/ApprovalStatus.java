package bd.kb.domain;

/**
 * Review state of a knowledge-base entry revision. A submission or revision starts
 * TO_BE_REVIEWED; approving it makes it APPROVED (and archives the revision it replaces),
 * rejecting it makes it REJECTED; deleting an entry archives it.
 */
public enum ApprovalStatus {
    /**
     * Each constant carries its display name and badge colour.
     */
    APPROVED("Approved", "#5CB85C"),
    TO_BE_REVIEWED("Pending", "#F0AD4E"),
    /**
     * Only APPROVED and TO_BE_REVIEWED count as active, both in the profile name check and in
     * archiving.
     */
    REJECTED("Rejected", "#D9534F"),
    ARCHIVED("Archived", "#9E9E9E");

    /** The name shown to users. */
    public final String displayName;
    /** The badge colour, as "#RRGGBB". */
    public final String colorString;

    ApprovalStatus(String displayName, String colorString) {
        this.displayName = displayName;
        this.colorString = colorString;
    }
}
