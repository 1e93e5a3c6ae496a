/*
 * Says a CRAM needs a reference and that one is present, serving it from the cached FASTA path.
 */
package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;
import htsjdk.samtools.cram.ref.ReferenceSource;

import java.nio.file.Path;

/**
 * A CRAM file whose reference FASTA is in the local cache.
 */
public class CramRefAvailableState implements CramRefState {
    private final Path fastaFile;

    public CramRefAvailableState(Path fastaFile) {
        this.fastaFile = fastaFile;
    }

    @Override
    public boolean isCramRefNeeded() {
        return true;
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
        // Each call builds a new ReferenceSource from the stored path; CramRefCache returns this
        // state when the cached file already exists.
        return new ReferenceSource(fastaFile);
    }
}
