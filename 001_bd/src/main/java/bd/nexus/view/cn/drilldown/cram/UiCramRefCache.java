/*
 * Supplies the application's CRAM reference cache as one shared instance rooted in the product
 * line folder, and plugs the user-facing steps into the inherited updateCramRefState. The transfer
 * function it builds first asks whether the download is declined. Only on acceptance does it open
 * a progress dialog and transfer the file into the cache directory it is given.
 */
package bd.nexus.view.cn.drilldown.cram;

import bd.nexus.operations.cram.CramRefCache;
import bd.nexus.operations.cram.CramRefFile;
import bd.nexus.operations.cram.CramRefProgress;
import bd.nexus.operations.cram.CramRefResource;
import bd.nexus.operations.cram.CramRefState;
import bd.nexus.operations.cram.CramRefUnavailableState;
import bd.nexus.ui.config.preferences.persist.file.FilePersistenceConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BiFunction;

class UiCramRefCache extends CramRefCache {
    private static final UiCramRefCache SINGLETON_INSTANCE = new UiCramRefCache();
    
    static UiCramRefCache getSingletonInstance() {
        return SINGLETON_INSTANCE;
    }


    @Override
    protected Path getPersistenceFolder() {
        return Paths.get(FilePersistenceConfig.defaultProductLineFolder());
    }


    CramRefState updateCramRefState(
        CramRefResource cramRefResource, CramRefUi cramRefUi, String filenameFromHeader) {
        BiFunction<CramRefFile, Path, CramRefState> cramRefTransferor = 
            (cramRefFile, cramRefCacheDir) -> {
                // A decline returns an unavailable state naming the file before any progress
                // dialog is created.
                if (cramRefUi.isTransferFromServerDeclined(filenameFromHeader)) {
                    return new CramRefUnavailableState(
                        "Download of the CRAM reference (" + filenameFromHeader + ") was declined.");
                }
                // try-with-resources closes the progress monitor whether the transfer returns or
                // throws, so its dialog is dismissed in both cases.
                try (CramRefProgress cramRefProgress = 
                    cramRefUi.createCramRefProgress(filenameFromHeader, cramRefCacheDir)) {
                    return cramRefResource.transferToLocalCache(
                        cramRefFile, cramRefCacheDir, cramRefProgress);
                } 
            };
        return updateCramRefState(cramRefResource, filenameFromHeader, cramRefTransferor);
    }

}
