/*
 * Builds OGM depth bins for the detailed view, one bin per nucleotide from chromStart to chromEnd
 * inclusive. Read depth is added by the shared base routine, and label counts are added afterwards
 * by walking each read's labels.
 */
package bd.nexus.view.cn.drilldown.elements;

class OgmBamDetailedDepthBins extends BAMDetailedDepthBins {

    OgmBamDetailedDepthBins(String message) {
        super(message);
    }

    private OgmBamDetailedDepthBins(OgmBamDetailedDepthBin[] depthBins) {
        super(depthBins);
    }
    
    static OgmBamDetailedDepthBins create(BAMPainter.View bpv, OgmBamDetailedRead[] bamDetailedReads) {
        OgmBamDetailedDepthBin[] depthBins = new OgmBamDetailedDepthBin[bpv.chromEnd - bpv.chromStart + 1];
        for (int b = 0; b < depthBins.length; b++) {
            int chromPos = bpv.chromStart + b;
            // Bin edges sit half a nucleotide either side of the position, so bins touch without
            // gaps across the view.
            double pixLeft  = bpv.pixPerNuc * (chromPos + -0.5 - bpv.chromLeft) + bpv.viewXMin;
            double pixRight = bpv.pixPerNuc * (chromPos + +0.5 - bpv.chromLeft) + bpv.viewXMin;
            depthBins[b] = new OgmBamDetailedDepthBin(pixLeft, pixRight);
        }
        
        BAMDetailedDepthBins.addReadsToBins(bpv, bamDetailedReads, depthBins);
        
        for (OgmBamDetailedRead read : bamDetailedReads) {
            for (OgmBamDetailedRead.OgmLabel label : read.getOgmLabels()) {
                // Label spans are clipped to the visible range. With chromStart 100 and a label
                // starting at 98, its bins run from max(0, -2) = 0 to 3, covering positions 100 to
                // 103.
                int firstBinIndex = Math.max(0, label.getStart()-bpv.chromStart);
                int lastBinIndex = Math.min(depthBins.length-1, label.getEnd()-bpv.chromStart);
                for (int binIndex = firstBinIndex; binIndex <= lastBinIndex; binIndex++) {
                    depthBins[binIndex].addLabel(label.isResolved());
                }
            }
        }
        
        return new OgmBamDetailedDepthBins(depthBins);
    }
}
