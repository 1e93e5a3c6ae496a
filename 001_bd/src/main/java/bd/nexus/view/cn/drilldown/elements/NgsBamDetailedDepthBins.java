/*
 * Builds the per-base depth bins for a detailed view from the reference sub-sequence and the reads
 * that overlap it.
 */
package bd.nexus.view.cn.drilldown.elements;

class NgsBamDetailedDepthBins extends BAMDetailedDepthBins {
    NgsBamDetailedDepthBins(String message) {
        super(message);
    }

    private NgsBamDetailedDepthBins(NgsBamDetailedDepthBin[] depthBins) {
        super(depthBins);
    }

    static NgsBamDetailedDepthBins create(BAMPainter.View bpv, byte[] refSubSeq, NgsBamDetailedRead[] bamDetailedReads) {
        final NgsBamDetailedDepthBin[] depthBins = new NgsBamDetailedDepthBin[refSubSeq.length];
        for (int b = 0; b < depthBins.length; b++) {
            final byte refBase = refSubSeq[b];
            final int chromPos = bpv.chromStart + b;
            // Each bin spans half a nucleotide either side of its position; e.g. pixPerNuc 4,
            // chromLeft 100, viewXMin 0 and position 102 give pixels 6 to 10.
            final double pixLeft = bpv.pixPerNuc *(chromPos - 0.5 - bpv.chromLeft) + bpv.viewXMin;
            final double pixRight = bpv.pixPerNuc *(chromPos + 0.5 - bpv.chromLeft) + bpv.viewXMin;
            depthBins[b] = new NgsBamDetailedDepthBin(pixLeft, pixRight, refBase);
        }
        addReadsToBins(bpv, bamDetailedReads, depthBins);
        // Mismatches are applied only after all reads are added, because each one moves a count
        // out of the reference slot that addRead filled. Mismatch positions outside the bins are
        // skipped.
        for(NgsBamDetailedRead read : bamDetailedReads) {
            for(final NgsBamDetailedRead.Mismatch mismatch : read.getMismatches()) {
                final int b = mismatch.position - bpv.chromStart;
                if( 0 <= b && b < depthBins.length ) {
                    depthBins[b].addMismatch(mismatch.base);
                }
            }
        }
        return new NgsBamDetailedDepthBins(depthBins);
    }
}
