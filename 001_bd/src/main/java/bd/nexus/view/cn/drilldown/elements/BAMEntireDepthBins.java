/*
 * Holds each chromosome's packed read-depth bins from BAMEntireDepthBinsConverter, alongside the
 * shared bin width and chromosome bounds.
 */
package bd.nexus.view.cn.drilldown.elements;

import legacy.bd.cgh.model.ChromosomeInfo;

public class BAMEntireDepthBins {

    private final int binWidth;
    private final ChromosomeInfo[] chromosomes;
    /**
     * Indexed by chromosome, with positive entries as counts and negative entries as negated
     * starts.
     */
    private final int[][] allPackedDepthBins;

    BAMEntireDepthBins(int binWidth, ChromosomeInfo[] chromosomes, int[][] allPackedDepthBins) {
        this.binWidth = binWidth;
        this.chromosomes = chromosomes;
        this.allPackedDepthBins = allPackedDepthBins;
    }

    int getBinWidth() {
        return this.binWidth;
    }

    int getMinStart(int chromIndex) {
        return this.chromosomes[chromIndex].minStart;
    }

    int getMaxEnd(int chromIndex) {
        return this.chromosomes[chromIndex].maxEnd;
    }

    int[] getPackedDepthBins(int chromIndex) {
        return this.allPackedDepthBins[chromIndex];
    }
}
