/*
 * Supplies detailed per-base depth bins, pulling the reference bases for the view and the reads
 * overlapping them from two caches. When printing it waits for both. On screen it asks without
 * waiting and passes hardRepaintCacheListener for when data arrives. A step that yields nothing
 * produces a message-only bins object instead.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

class NgsBamDetailedDepthPainter extends BAMDetailedDepthPainter {
    private final SequenceTrackCache referenceSequenceCache;
    private final NgsBamDetailedReadCache bamDetailedReadCache;

    NgsBamDetailedDepthPainter(BAMFileTrack track, SequenceTrackCache referenceSequenceCache,
                               NgsBamDetailedReadCache bamDetailedReadCache) {
        super(track);
        this.referenceSequenceCache = referenceSequenceCache;
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    boolean isLocalBamFileSelecting() {
        // Hands the read cache this painter's repaint listener along with the query.
        return bamDetailedReadCache.isLocalBamFileSelecting(hardRepaintCacheListener);
    }

    boolean isLocalBamFileAvailable() {
        return bamDetailedReadCache.isLocalBamFileAvailable();
    }

    /**
     * Create the bins for this painter.
     *
     * @param bpv properties of view window
     * @param isPrinting true to fetch data blocking, false to fetch without blocking and repaint when data arrives
     * @return instance of type BAMDetailedDepthBins
     */
    @Override
    NgsBamDetailedDepthBins createDepthBins(BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {
        final NgsBamDetailedDepthBins depthBins;
        // Maps the view's chromosome index to the BAM file's reference index; -1 means the file
        // has no such chromosome.
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);
        if( refIndex == -1 ) {
            depthBins = new NgsBamDetailedDepthBins("No BAM data for this chromosome.");
        } else {
            byte[] refSubSeq = isPrinting ?
                    referenceSequenceCache.getBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd) :
                    referenceSequenceCache.getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd,
                            hardRepaintCacheListener);
            // An empty sequence is treated as no reference data; the cache's own message takes
            // precedence over the default text.
            if( refSubSeq.length == 0 ) {
                String message = referenceSequenceCache.getMessage();
                if( message == null )
                    message = "Unable to get reference sequence from server";
                depthBins = new NgsBamDetailedDepthBins(message);
            } else {
                final NgsBamDetailedRead[] bamDetailedReads;
                if( isPrinting ) {
                    bamDetailedReads = bamDetailedReadCache.getBlocking(refIndex, bpv.chromStart, refSubSeq);
                } else {
                    bamDetailedReads = bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart, refSubSeq,
                            hardRepaintCacheListener);
                }
                // Null reads are handled like the empty-reference case: the cache's message if it
                // has one, else a fixed default.
                if( bamDetailedReads == null ) {
                    String message = bamDetailedReadCache.getMessage();
                    if( message == null ) {
                        message = "Unable to get reads from BAM file.";
                    }
                    depthBins = new NgsBamDetailedDepthBins(message);
                } else {
                    // The reads were fetched against this same refSubSeq, so bin b and each
                    // mismatch position both count from bpv.chromStart.
                    depthBins = NgsBamDetailedDepthBins.create(bpv, refSubSeq, bamDetailedReads);
                }
            }
        }
        return depthBins;
    }
}
