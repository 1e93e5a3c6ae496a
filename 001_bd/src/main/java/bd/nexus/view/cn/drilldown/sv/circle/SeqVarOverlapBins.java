/*
 * Thins out the sequence variants along one chromosome. Its angular span on the circle is split
 * into boolean bins, about two per pixel of arc, and only the first variant landing in each bin is
 * reported as new. Bins are only ever set and never cleared, so one instance covers one pass over
 * a chromosome's variants.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import legacy.bd.util.CompletionException;

class SeqVarOverlapBins {

    private static final int MAX_ALLOWED_SEQ_VAR_PER_PIXEL = 2;

    private final double chromMinAngle;
    private final double chromMaxAngle;
    private final double chromAngleScale;
    private final boolean[] isSeqVarAtPosBin;

    SeqVarOverlapBins(int chromIndex, int chromMinStart, int chromMaxEnd, PlotDim plotDim) {
        this.chromMinAngle = plotDim.angleOfNucLeftEdge(chromIndex, chromMinStart);
        this.chromMaxAngle = plotDim.angleOfNucRightEdge(chromIndex, chromMaxEnd);
        chromAngleScale = 1.0 / (chromMaxAngle - chromMinAngle);
        // The bin count is floor(2 × radius × angle span), with a minimum of 1. A radius of 200
        // and a span of 0.5 give 200 bins.
        this.isSeqVarAtPosBin = new boolean[calcTotalPosBins(plotDim.getCircleRadius())];
    }

    /**
     * Returns true when the bin was empty before this call and marks the bin either way, so a
     * second variant in the same bin returns false.
     */
    boolean addAndCheckOverlap(double seqVarPosAngle) {
        int posBin = calcPosBin(seqVarPosAngle);
        boolean isAddedToEmptyBin = !isSeqVarAtPosBin[posBin];
        isSeqVarAtPosBin[posBin] = true;
        return isAddedToEmptyBin;
    }

    private int calcTotalPosBins(double circleRadius) {
        double circumferencePixels = circleRadius * (chromMaxAngle - chromMinAngle);
        return Math.max(1, (int) Math.floor(MAX_ALLOWED_SEQ_VAR_PER_PIXEL * circumferencePixels));
    }

    private int calcPosBin(double seqVarPosAngle) {
        double normedAngle = chromAngleScale * (seqVarPosAngle - chromMinAngle);
        // normedAngle runs from 0 at chromMinAngle to 1 at chromMaxAngle. With 200 bins, a
        // normedAngle of 1.0 gives bin 200.
        int posBin = (int) Math.floor(isSeqVarAtPosBin.length * normedAngle);
        if (posBin < 0) {
            String msg = "SeqVar position is before start of chromosome  (" +
                    "seqVarPosAngle=" + seqVarPosAngle + " < chromMinAngle=" + chromMinAngle + ")";
            throw new CompletionException(msg);
        }
        else if (posBin == isSeqVarAtPosBin.length) {
            // An angle exactly at the chromosome's end maps one past the last bin, so it is folded
            // into the last bin instead of being rejected.
            posBin--;
        }
        else if (posBin > isSeqVarAtPosBin.length) {
            String msg = "SeqVar position is after end of chromosome  (" +
                    "seqVarPosAngle=" + seqVarPosAngle + " > chromMaxAngle=" + chromMaxAngle + ")";
            throw new CompletionException(msg);
        }
        return posBin;
    }
}
