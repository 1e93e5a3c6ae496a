package bd.nexus.operations.cram;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Where CRAM reference sequences come from.
 */
public interface CramRefResource {
    /**
     * The reference with the given file name, if this source has it.
     */
    Optional<CramRefFile> findCramRefFile(String filename);

    /**
     * Copies the reference (and its ".fai" index when there is one) into the cache folder.
     */
    CramRefState transferToLocalCache(CramRefFile cramRefFile, Path cramRefCacheDir, CramRefProgress progress);
}
