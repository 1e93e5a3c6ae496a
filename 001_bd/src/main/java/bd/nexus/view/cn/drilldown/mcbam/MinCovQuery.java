package bd.nexus.view.cn.drilldown.mcbam;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * A chromosome region to query for minimum coverage, along with the read-depth thresholds to count against.
 */
public class MinCovQuery {

    private final ChromosomeRegion chromosomeRegion;

    private final int[] depthThresholds;


    public MinCovQuery(ChromosomeRegion chromosomeRegion, int[] depthThresholds) {
        this.chromosomeRegion = chromosomeRegion;
        this.depthThresholds = depthThresholds;        
    }

    int getChromosomeIndex() {
        return chromosomeRegion.chromosome();
    }

    /**
     * Region bounds are rounded to the nearest position, so 10.5 becomes 11.
     */
    int getRegionStart() {
        return (int) Math.round(chromosomeRegion.start());
    }

    int getRegionEnd() {
        return (int) Math.round(chromosomeRegion.end());
    }

    int[] getDepthThresholds() {
        return depthThresholds;
    }
}
