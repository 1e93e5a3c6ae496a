package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * A BAM (or SAM) file: it carries its own bases, so no reference is needed.
 */
public class CramRefBamState implements CramRefState {
    @Override
    public boolean isCramRefNeeded() {
        return false;
    }

    @Override
    public boolean isCramRefAbsent() {
        return false;
    }

    @Override
    public String getCramRefAbsentMessage() {
        return "";
    }

    @Override
    public CRAMReferenceSource getCramRefSource() {
        // Callers must check isCramRefNeeded first, which is always false here.
        throw new IllegalStateException("A BAM file needs no CRAM reference");
    }
}
