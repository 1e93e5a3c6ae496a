/*
 * Summarizes which probes are visible on a paint: their count, their density per pixel column, and
 * the visible range as chromosome indices plus probe indices on the two end chromosomes. The
 * decide methods turn this into inclusive per-chromosome loop bounds. Only the first visible
 * chromosome starts partway and only the last ends partway.
 */
package bd.nexus.view.cn.drilldown.densityplot;

class DensityPlotInfo
{
    final int nVisibleProbes;
    final double probesPerPixelColumn;
    final int chromosomeIndexMin, chromosomeIndexMax;
    private final int probeIndexMin, probeIndexMax;

    DensityPlotInfo(final int nVisibleProbes,
                    final double probesPerPixelColumn,
                    final int chromosomeIndexMin,
                    final int chromosomeIndexMax,
                    final int probeIndexMin,
                    final int probeIndexMax)
    {
        this.nVisibleProbes = nVisibleProbes;
        this.probesPerPixelColumn = probesPerPixelColumn;
        this.chromosomeIndexMin = chromosomeIndexMin;
        this.chromosomeIndexMax = chromosomeIndexMax;
        this.probeIndexMin = probeIndexMin;
        this.probeIndexMax = probeIndexMax;
    }

    int decideProbeIndexMinOfChromosome(final int chromosomeIndex)
    {
        return (chromosomeIndex == chromosomeIndexMin) ? probeIndexMin : 0;
    }


    int decideProbeIndexMaxOfChromosome(final int chromosomeIndex, final int nProbesOnChromosome)
    {
        // For example, with chromosomeIndexMax 4 and probeIndexMax 37, chromosome 3 with 500
        // probes ends at 499 and chromosome 4 ends at 37. When min and max are the same
        // chromosome, both bounds come from the stored probe indices.
        return (chromosomeIndex == chromosomeIndexMax) ? probeIndexMax : nProbesOnChromosome - 1;
    }

}
