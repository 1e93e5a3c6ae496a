/*
 * Depth painter for simple NGS reads that takes its reads from a shared simple-read cache and
 * passes that cache's local-file state through to callers.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

class NgsBamSimpleDepthPainter extends BAMSimpleDepthPainter<NgsBamSimpleRead> {
    
    private final NgsBamSimpleReadCache bamSimpleReadCache;

    NgsBamSimpleDepthPainter(BAMFileTrack track, NgsBamSimpleReadCache bamSimpleReadCache) {
        super(track);
        this.bamSimpleReadCache = bamSimpleReadCache;
    }
    
    boolean isLocalBamFileSelecting() {
        // The painter's own repaint listener goes to the cache, so whatever the cache does with it
        // while selecting is tied to this painter.
        return bamSimpleReadCache.isLocalBamFileSelecting(hardRepaintCacheListener);
    }
    
    boolean isLocalBamFileAvailable() {
        return bamSimpleReadCache.isLocalBamFileAvailable();
    }

    @Override
    NgsBamSimpleReadCache getReadCache() {
        return bamSimpleReadCache;
    }
}
