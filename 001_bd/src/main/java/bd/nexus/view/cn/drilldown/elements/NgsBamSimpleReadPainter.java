/*
 * Read painter for simple NGS reads that draws from a shared simple-read cache and exposes that
 * cache's local-file selecting and available states. NgsBamReadsElement reads these states when it
 * picks a painter.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

class NgsBamSimpleReadPainter extends BAMSimpleReadPainter<NgsBamSimpleRead> {
    
    private final NgsBamSimpleReadCache bamSimpleReadCache;

    NgsBamSimpleReadPainter(
        BAMFileTrack track,
        BAMFileElement trackElement,
        NgsBamSimpleReadCache bamSimpleReadCache
    ) {
        super(track, trackElement);
        this.bamSimpleReadCache = bamSimpleReadCache;
    }
    
    @Override
    NgsBamSimpleReadCache getReadCache() {
        return bamSimpleReadCache;
    }
    
    boolean isLocalBamFileSelecting() {
        // Passes this painter's repaint listener to the cache along with the selecting query.
        return bamSimpleReadCache.isLocalBamFileSelecting(hardRepaintCacheListener);
    }
    
    boolean isLocalBamFileAvailable() {
        return bamSimpleReadCache.isLocalBamFileAvailable();
    }
}
