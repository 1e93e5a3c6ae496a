package bd.nexus.operations.cram;

import htsjdk.samtools.cram.ref.CRAMReferenceSource;

/**
 * The file needs a reference (or could not be read to tell) and none is available locally.
 */
public class CramRefUnavailableState implements CramRefState {
    private final String message;

    public CramRefUnavailableState(String message) {
        this.message = message;
    }

    @Override
    public boolean isCramRefNeeded() {
        return true;
    }

    @Override
    public boolean isCramRefAbsent() {
        return true;
    }

    @Override
    public String getCramRefAbsentMessage() {
        return message;
    }

    @Override
    public CRAMReferenceSource getCramRefSource() {
        // Throws with the absence message, so asking anyway surfaces the reason.
        throw new IllegalStateException(message);
    }
}
