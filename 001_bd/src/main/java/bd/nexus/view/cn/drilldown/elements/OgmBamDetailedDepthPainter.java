/*
 * Depth painter for the detailed OGM view. It maps the chromosome to a BAM reference, fetches
 * reads from the detailed-read cache and turns them into OGM depth bins, or into bins holding only
 * a message.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

class OgmBamDetailedDepthPainter extends BAMDetailedDepthPainter {
    
    private final OgmBamDetailedReadCache bamDetailedReadCache;

    OgmBamDetailedDepthPainter(BAMFileTrack track, OgmBamDetailedReadCache bamDetailedReadCache) {
        super(track);
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    @Override
    OgmBamDetailedDepthBins createDepthBins(BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);
        OgmBamDetailedDepthBins depthBins;
        // -1 is the cache's sign that this chromosome has no BAM reference.
        if (refIndex == -1) {
            depthBins = new OgmBamDetailedDepthBins("No BAM data for this chromosome.");
        } else {
            OgmBamDetailedRead[] bamDetailedReads;
            // Printing waits for the reads. Screen painting asks without waiting and hands over
            // the repaint listener.
            if (isPrinting) {
                bamDetailedReads = bamDetailedReadCache.getBlocking(refIndex, bpv.chromStart, bpv.chromEnd);
            } else {
                bamDetailedReads = bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart, bpv.chromEnd, hardRepaintCacheListener);
            }
            // A null result means no reads are available yet; the cache's own message is shown
            // when it has one, otherwise a fixed fallback.
            if (bamDetailedReads == null) {
                String message = bamDetailedReadCache.getMessage();
                if (message == null) {
                    message = "Unable to get reads from BAM file.";
                }
                depthBins = new OgmBamDetailedDepthBins(message);
            } else {
                depthBins = OgmBamDetailedDepthBins.create(bpv, bamDetailedReads);
            }
        }
        return depthBins;
    }
}
