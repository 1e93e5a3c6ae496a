package bd.kb.domain;

/**
 * The kind of event a knowledge-base entry describes.
 */
public enum EventKind {
    /**
     * Searches match the kind exactly, one kind per entry.
     */
    CNV,
    ZYGOSITY,
    SEQVAR,
    SV
}
