package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * Whether an alignment file needs an external reference sequence (CRAM) and, if so, whether the
 * client has it.
 */
public interface CramRefState {
    /**
     * Three states: BAM (not needed), available (needed, not absent) and unavailable (needed and
     * absent).
     */
    boolean isCramRefNeeded();

    boolean isCramRefAbsent();

    /**
     * Why the reference is absent; only meaningful when {@link #isCramRefAbsent()}.
     */
    String getCramRefAbsentMessage();

    /**
     * The reference to decode with; only meaningful when needed and not absent.
     */
    CRAMReferenceSource getCramRefSource();
}
