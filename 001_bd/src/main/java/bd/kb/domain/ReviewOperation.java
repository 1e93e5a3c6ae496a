package bd.kb.domain;

/**
 * The outcome of reviewing a pending knowledge-base revision.
 */
public enum ReviewOperation {
    /**
     * A review has only these two outcomes.
     */
    APPROVE,
    REJECT
}
