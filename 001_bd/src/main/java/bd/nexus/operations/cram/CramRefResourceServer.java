/*
 * Serves CRAM reference FASTA files from the server's resource store for one species and build,
 * and copies one into a local cache folder. The FASTA is streamed to a ".part" file with progress
 * and cancellation checks, and any ".fai" index is copied beside it. The ".part" file is then
 * renamed to the final name. Cancellation and I/O errors come back as a CramRefUnavailableState
 * with a message instead of being thrown.
 */
package bd.nexus.operations.cram;

import bd.common.io.Outputable;
import bd.dbentities.core.ResourceStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Optional;

import scala.Option;

/**
 * CRAM references held in the server's resources, per organism build:
 * {@code Organisms/<species>/<build>/CramReferences/<file>} with an optional {@code <file>.fai}.
 */
public class CramRefResourceServer implements CramRefResource {
    private static final int BUFFER_SIZE = 1 << 16;

    private final ResourceStore resourceStore;
    private final String folder;

    public CramRefResourceServer(ResourceStore resourceStore, String speciesName, String buildName) {
        this.resourceStore = resourceStore;
        // For example, species "human" and build "hg38" give
        // "Organisms/human/hg38/CramReferences"; every lookup and resource path is built under
        // this folder.
        this.folder = "Organisms/" + speciesName + "/" + buildName + "/CramReferences";
    }

    @Override
    public Optional<CramRefFile> findCramRefFile(String filename) {
        // Exact, case-sensitive match on the folder's file listing.
        boolean present = Arrays.asList(resourceStore.getFileNamesArray(folder)).contains(filename);
        return present ? Optional.of(new CramRefFile(filename, folder + "/" + filename)) : Optional.empty();
    }

    /**
     * Copies to a temporary name first and renames when complete, so a cancelled or failed
     * transfer never leaves a partial reference in the cache.
     */
    @Override
    public CramRefState transferToLocalCache(CramRefFile cramRefFile, Path cramRefCacheDir, CramRefProgress progress) {
        Path target = cramRefCacheDir.resolve(cramRefFile.getFilename());
        Path part = cramRefCacheDir.resolve(cramRefFile.getFilename() + ".part");
        try {
            // The total size is not known up front, so progress is set to unknown length.
            progress.setDataLength(-1);
            if (!copy(cramRefFile.getResourcePath(), part, progress)) {
                Files.deleteIfExists(part);
                return new CramRefUnavailableState("Download of the CRAM reference (" + cramRefFile.getFilename() + ") was cancelled.");
            }
            String indexPath = cramRefFile.getResourcePath() + ".fai";
            // The index is optional: when "<name>.fai" is not in the store, only the FASTA is
            // cached.
            Option<Outputable> index = resourceStore.stream(indexPath);
            if (index.isDefined()) {
                try (InputStream in = index.get().toStreamable().inputStream()) {
                    Files.copy(in, cramRefCacheDir.resolve(cramRefFile.getFilename() + ".fai"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // Done last, so the final name appears only after the FASTA and any index have been
            // written.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            return new CramRefAvailableState(target);
        } catch (IOException e) {
            try {
                Files.deleteIfExists(part);
            } catch (IOException ignored) {
                // the partial file is left for the next attempt to overwrite
            }
            return new CramRefUnavailableState("Unable to download the CRAM reference (" + cramRefFile.getFilename() + "): " + e.getMessage());
        }
    }

    private boolean copy(String resourcePath, Path dest, CramRefProgress progress) throws IOException {
        Option<Outputable> source = resourceStore.stream(resourcePath);
        if (!source.isDefined()) {
            throw new IOException("not found on the server");
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = source.get().toStreamable().inputStream(); OutputStream out = Files.newOutputStream(dest)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                // Checked before each buffer is written, so data read after cancelling is dropped
                // and the partial file is left incomplete.
                if (progress.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, n);
                progress.incrementDataProgress(n);
            }
        }
        // Catches a cancellation that arrived after the last buffer was written.
        return !progress.isCancelled();
    }
}
