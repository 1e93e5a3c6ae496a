package bd.nexus.operations.cram;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiFunction;

/**
 * Local folder of CRAM reference sequences, filled from a {@link CramRefResource} on demand.
 */
public abstract class CramRefCache {
    public static final String CRAM_REF_FOLDER = "cram-references";

    /**
     * The folder the cache folder lives in.
     */
    protected abstract Path getPersistenceFolder();

    protected Path getCacheDir() {
        return getPersistenceFolder().resolve(CRAM_REF_FOLDER);
    }

    /**
     * Available when the cache already has the file; otherwise the resource is asked for it and,
     * if it has it, the transferor copies it into the cache folder.
     */
    protected synchronized CramRefState updateCramRefState(CramRefResource cramRefResource, String filename,
                                                           BiFunction<CramRefFile, Path, CramRefState> cramRefTransferor) {
        // Synchronized on this cache, so check and transfer run for one caller at a time, and a
        // second caller for the same file finds it cached. An empty name comes from a header
        // naming no reference. Resolving it would point at the cache folder itself.
        if (filename.isEmpty()) {
            return new CramRefUnavailableState("The CRAM file header does not name its reference sequence.");
        }
        Path cacheDir = getCacheDir();
        Path cached = cacheDir.resolve(filename);
        // The cache is consulted first, so a cached file never needs the server.
        if (Files.isRegularFile(cached)) {
            return new CramRefAvailableState(cached);
        }
        Optional<CramRefFile> refFile = cramRefResource.findCramRefFile(filename);
        if (!refFile.isPresent()) {
            return new CramRefUnavailableState("The CRAM reference (" + filename + ") is not available on the server.");
        }
        try {
            // No-op when the folder exists. A failure is thrown unchecked rather than returned as
            // an unavailable state.
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The transferor decides the resulting state, e.g. unavailable when cancelled.
        return cramRefTransferor.apply(refFile.get(), cacheDir);
    }
}
