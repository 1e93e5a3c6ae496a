/*
 * Writes a list of sequence-variant positions to a temporary gzip-named JSON file with IAEWriter,
 * then hands that file to the SeqVarData's storeEvents. Once the file exists it is deleted
 * afterwards, whether or not those steps succeed. Any IOException is rethrown as a
 * CompletionException whose message names the failing step.
 */
package bd.nexus.admin.sampleImport;

import bd.dbentities.io.iae.gson.IAEExclusionStrategy;
import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAEWriter;
import bd.domainentities.core.SeqVarData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import legacy.bd.util.CompletionException;

public class VariantsSaver {

    private SeqVarData seqVarData;

    public VariantsSaver(SeqVarData seqVarData) {
        this.seqVarData = seqVarData;
    }

    /**
     * Saves the given list of Seq Var positions to the seq var data, using a temporary file.
     *
     * @param positions the list of positions to save
     */
    public void saveSeqVarPositions(List<IAEPosition> positions) {

        // This stays null if temp-file creation fails, so the finally block skips deletion.
        Path seqVarTempFile = null;

        try {

            seqVarTempFile = Files.createTempFile("SeqVarEvents", ".json.gz");
            final IAEWriter writer = new IAEWriter();
            final IAEExclusionStrategy exclusionStrategy = IAEExclusionStrategy.newDefaultExclusionStrategy();

            try {

                writer.beginPositions(seqVarTempFile, exclusionStrategy);

                for (final IAEPosition position : positions) {

                    writer.writePosition(position);
                }

                writer.endPositions();
                writer.close();

            } catch (final IOException e) {
                throw new CompletionException("Unable to write SeqVar positions to temp file while saving: " + e.getMessage());
            } finally {
                // Runs on every exit from the write block, including after a failed write.
                writer.ensureClosed();
            }

            // Reached only after the writer has ended and closed the file.
            seqVarData.storeEvents(seqVarTempFile.toFile());

        } catch (final IOException e) {
            throw new CompletionException("Unable to create SeqVar positions temp file: " + e.getMessage());
        } finally {

            try {
                if (seqVarTempFile != null) {
                    Files.delete(seqVarTempFile);
                }
            } catch (IOException e) {
                // An exception thrown here replaces any exception already leaving the try block.
                throw new CompletionException("Unable to delete SeqVar positions temp file: " + e.getMessage());
            }
        }
    }
}
