/*
 * Holds the per-chromosome probe data that DensityPlotDataBuilder assembles and that the density
 * plotters and the element share. It contains the probe start, midpoint, end and value buffers
 * indexed by chromosome, plus the probe counts and start/end extents the builder derives from
 * them. The fields are final, but the arrays and buffers are held by reference rather than copied.
 * DensityPlotElement overwrites chromosomeColors in place.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

class DensityPlotData
{
    /**
     * Equal to chromosomeBoundaries.length - 1; boundaries hold one more entry than each
     * per-chromosome array.
     */
    final int                           nChromosomes;
    final double[]                      chromosomeBoundaries;
    final IntBuffer[]                   startsByChromosome;
    final IntBuffer[]                   midpointsByChromosome;
    final IntBuffer[]                   endsByChromosome;
    final FloatBuffer[]                 valuesByChromosome;
    /**
     * Its contents change at paint time: DensityPlotElement fills it with a single probe color or
     * copies the rainbow colors back in.
     */
    final Color[]                       chromosomeColors;
    final int[]                         nProbesByChromosome;
    /**
     * A chromosome with no probes holds Integer.MAX_VALUE here and Integer.MIN_VALUE in
     * probeEndMaxByChromosome, so its min exceeds its max.
     */
    final int[]                         probeStartMinByChromosome;
    final int[]                         probeEndMaxByChromosome;
    final ParentOfOriginProbeColors[] parentOfOrigins;

    DensityPlotData(final int nChromosomes,
                    final double[] chromosomeBoundaries,
                    final IntBuffer[] startsByChromosome,
                    final IntBuffer[] midpointsByChromosome,
                    final IntBuffer[] endsByChromosome,
                    final FloatBuffer[] valuesByChromosome,
                    final int[] nProbesByChromosome,
                    final int[] probeStartMinByChromosome,
                    final int[] probeEndMaxByChromosome,
                    final Color[] chromosomeColors,
                    final ParentOfOriginProbeColors[] parentOfOrigins)
    {
        this.nChromosomes = nChromosomes;
        this.chromosomeBoundaries = chromosomeBoundaries;
        this.startsByChromosome = startsByChromosome;
        this.midpointsByChromosome = midpointsByChromosome;
        this.endsByChromosome = endsByChromosome;
        this.valuesByChromosome = valuesByChromosome;
        this.nProbesByChromosome = nProbesByChromosome;
        this.probeStartMinByChromosome = probeStartMinByChromosome;
        this.probeEndMaxByChromosome = probeEndMaxByChromosome;
        this.chromosomeColors = chromosomeColors;
        this.parentOfOrigins = parentOfOrigins;
    }
}
