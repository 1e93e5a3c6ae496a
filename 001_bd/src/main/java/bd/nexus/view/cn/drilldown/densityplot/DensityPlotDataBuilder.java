/*
 * Assembles a DensityPlotData from per-chromosome arrays supplied through chained setters. build
 * then validates them and derives each chromosome's probe count and probe start/end extent. The
 * setters keep the arrays they are given, except the colors, which are copied. build must come
 * after every required setter; parentOfOrigins is optional and is passed through as set, possibly
 * null.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

class DensityPlotDataBuilder
{
    private double[]                    chromosomeBoundaries      = null;
    private IntBuffer[]                 startsByChromosome        = null;
    private IntBuffer[]                 midpointsByChromosome     = null;
    private IntBuffer[]                 endsByChromosome          = null;
    private FloatBuffer[]               valuesByChromosome        = null;
    private int                         nChromosomes              = 0;
    private int[]                       nProbesByChromosome       = null;
    private int[]                       probeStartMinByChromosome = null;
    private int[]                       probeEndMaxByChromosome   = null;
    private Color[]                     chromosomeColors          = null;
    private ParentOfOriginProbeColors[] parentOfOrigins           = null;


    DensityPlotDataBuilder setChromosomeBoundaries(final double[] chromosomeBoundaries)
    {
        this.chromosomeBoundaries = chromosomeBoundaries;
        return this;
    }

    DensityPlotDataBuilder setStartsByChromosome(final IntBuffer[] startsByChromosome)
    {
        this.startsByChromosome = startsByChromosome;
        return this;
    }

    DensityPlotDataBuilder setMidpointsByChromosome(final IntBuffer[] midpointsByChromosome)
    {
        this.midpointsByChromosome = midpointsByChromosome;
        return this;
    }

    DensityPlotDataBuilder setEndsByChromosome(final IntBuffer[] endsByChromosome)
    {
        this.endsByChromosome = endsByChromosome;
        return this;
    }

    DensityPlotDataBuilder setValuesByChromosome(final FloatBuffer[] valuesByChromosome)
    {
        this.valuesByChromosome = valuesByChromosome;
        return this;
    }

    DensityPlotDataBuilder setChromosomeRainbowColors(final Color[] chromosomeRainbowColors)
    {
        // Copied because DensityPlotElement later overwrites data.chromosomeColors, and the
        // caller's rainbow array must survive to restore the colors; a null argument throws
        // NullPointerException here.
        this.chromosomeColors = Arrays.copyOf(chromosomeRainbowColors, chromosomeRainbowColors.length);
        return this;
    }

    DensityPlotDataBuilder setParentOfOrigins(final ParentOfOriginProbeColors[] parentOfOrigins)
    {
        this.parentOfOrigins = parentOfOrigins;
        return this;
    }


    DensityPlotData build()
    {
        // Validation and derivation happen here, so calling build with a required setter skipped
        // throws IllegalArgumentException.
        populateByChromosomeArrays();

        DensityPlotData data = new DensityPlotData(
                nChromosomes,
                chromosomeBoundaries,
                startsByChromosome,
                midpointsByChromosome,
                endsByChromosome,
                valuesByChromosome,
                nProbesByChromosome,
                probeStartMinByChromosome,
                probeEndMaxByChromosome,
                chromosomeColors,
                parentOfOrigins);

        return data;
    }


    private void populateByChromosomeArrays()
    {
        // parentOfOrigins is left out of this check, so it may stay null.
        if(chromosomeBoundaries == null || startsByChromosome == null || midpointsByChromosome == null ||
           endsByChromosome == null || valuesByChromosome == null || chromosomeColors == null)

            throw new IllegalArgumentException("Density plot data is incomplete");

        // Boundaries bracket chromosomes: {0, 100, 250} gives 2 chromosomes. An empty boundaries
        // array gives -1, which no array length can match, so the check below throws. A single
        // boundary requires every per-chromosome array to be empty.
        nChromosomes = chromosomeBoundaries.length - 1;
        // Each per-chromosome array, colors included, must have exactly one entry per chromosome.
        if(startsByChromosome.length != nChromosomes ||
           midpointsByChromosome.length != nChromosomes ||
           endsByChromosome.length != nChromosomes ||
           valuesByChromosome.length != nChromosomes ||
           chromosomeColors.length != nChromosomes)
        {
            throw new IllegalArgumentException("Density plot data n-chromosomes mismatch");
        }
        nProbesByChromosome = new int[nChromosomes];
        probeStartMinByChromosome = new int[nChromosomes];
        probeEndMaxByChromosome = new int[nChromosomes];

        for(int chromosomeIndex = 0; chromosomeIndex < nChromosomes; ++chromosomeIndex)
        {
            final IntBuffer starts = startsByChromosome[chromosomeIndex];
            final IntBuffer ends = endsByChromosome[chromosomeIndex];
            // The probe count comes from the midpoints buffer's limit. Starts and ends are read at
            // the same indices, so a shorter starts or ends buffer makes get throw
            // IndexOutOfBoundsException.
            final int nProbesOnChromosome = midpointsByChromosome[chromosomeIndex].limit();
            // Sentinels for the running min and max; they remain as they are when the chromosome
            // has no probes.
            int probeStartMin = Integer.MAX_VALUE;
            int probeEndMax = Integer.MIN_VALUE;

            for(int probeIndex = 0; probeIndex < nProbesOnChromosome; ++probeIndex)
            {
                // Absolute get leaves buffer positions untouched, so the shared buffers are not
                // disturbed. For example, starts {10, 5, 20} and ends {15, 12, 30} yield a min
                // start of 5 and a max end of 30.
                int probeStart = starts.get(probeIndex);
                if(probeStartMin > probeStart)
                    probeStartMin = probeStart;

                int probeEnd = ends.get(probeIndex);
                if(probeEndMax < probeEnd)
                    probeEndMax = probeEnd;
            }
            nProbesByChromosome[chromosomeIndex] = nProbesOnChromosome;
            probeStartMinByChromosome[chromosomeIndex] = probeStartMin;
            probeEndMaxByChromosome[chromosomeIndex] = probeEndMax;
        }
    }
}
