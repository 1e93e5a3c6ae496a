/*
 * Checks that when the server offers a CRAM reference and the user declines the download, the
 * cache reports the reference as absent without any transfer. The server, dialog and progress are
 * stubs, and the cache persists into a fresh temporary folder.
 */
package bd.nexus.view.cn.drilldown.cram;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.Test;

import bd.nexus.operations.cram.CramRefAvailableState;
import bd.nexus.operations.cram.CramRefFile;
import bd.nexus.operations.cram.CramRefProgress;
import bd.nexus.operations.cram.CramRefResource;
import bd.nexus.operations.cram.CramRefState;

/** A CRAM reference that is not cached yet is downloaded only when the user agrees. */
public class UiCramRefCacheTest {

    @Test
    public void declinedReferenceIsNotDownloaded() throws Exception {
        // A new empty directory, so no cached copy of the reference can already exist.
        Path home = Files.createTempDirectory("cramref");
        // Set only if the cache asks the server to copy the file.
        boolean[] transferred = {false};
        CramRefResource server = new CramRefResource() {
            public Optional<CramRefFile> findCramRefFile(String filename) {
                // The server always finds the requested file, so the cache reaches the step where
                // it asks the user.
                return Optional.of(new CramRefFile(filename, "CramReferences/" + filename));
            }

            public CramRefState transferToLocalCache(CramRefFile file, Path dir, CramRefProgress progress) {
                transferred[0] = true;
                return new CramRefAvailableState(dir.resolve(file.getFilename()));
            }
        };
        CramRefUi userCancels = new CramRefUi() {
            public boolean isTransferFromServerDeclined(String filename) {
                return true; // Cancel in the "Download CRAM Reference?" dialog
            }

            // The progress stub never cancels and ignores sizes, so only the user's answer can
            // stop the download.
            public CramRefProgress createCramRefProgress(String filename, Path cramRefDir) {
                return new CramRefProgress() {
                    public boolean isCancelled() {
                        return false;
                    }

                    public void setDataLength(long dataLength) {
                    }

                    public void incrementDataProgress(int increment) {
                    }

                    public void close() {
                    }
                };
            }
        };
        // Points the cache at the temporary folder instead of its usual persistence folder.
        UiCramRefCache cache = new UiCramRefCache() {
            @Override
            protected Path getPersistenceFolder() {
                return home;
            }
        };

        CramRefState state = cache.updateCramRefState(server, userCancels, "hg38.fa");
        // Both checks are needed: the state must be absent, and the transfer stub must never have
        // run.
        assertTrue(state.isCramRefAbsent());
        assertFalse(transferred[0]);
    }
}
