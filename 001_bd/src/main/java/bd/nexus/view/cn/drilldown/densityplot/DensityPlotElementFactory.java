/*
 * Builds DensityPlotElements either for a whole genome or for a single chromosome. Both public
 * entry points reduce to the private overload, which sets the bounding box, builds the
 * DensityPlotData and creates three plotters over that one data instance. The low plotter is
 * DensityPlotterLow; medium and high are both DensityPlotterHigh and use the given gamma profile,
 * differing only in the histogram delta table (3x3 versus 1x1).
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import legacy.bd.ui.continuous.ColorRef;

public class DensityPlotElementFactory
{
    /**
     * Fixed vertical extent for every element: y runs from -3 to 3, a height of 6.
     */
    private static final double BOUNDING_BOX_Y_MIN = -3;
    private static final double BOUNDING_BOX_Y_MAX = 3;

    public static DensityPlotElement
    createDensityPlotElement(final double[] chromosomeBoundaries,
                             final SamplePlotData.GenomeValues values,
                             final double[] gammaProfile)
    {
        // The whole-genome form passes GenomeValues' per-chromosome arrays straight through, and
        // its single-channel color ref drives the probe color.
        return createDensityPlotElement(
                chromosomeBoundaries,
                values.starts(),
                values.midpoints(),
                values.ends(),
                values.values(),
                values.chromColors(),
                values.singleChannelColor,
                gammaProfile,
        values.getParentOfOriginProbeColors());
    }


    public static DensityPlotElement
    createDensityPlotElement(final int chromosomeIndex,
                             final double chromosomeMaxEnd,
                             final SamplePlotData.GenomeValues data,
                             final ColorRef probeColor,
                             final double[] gammaProfile)
    {
        // Wrapping the chosen chromosome's buffers as one-entry arrays, with boundaries {0,
        // chromosomeMaxEnd}, makes the builder see a one-chromosome genome (nChromosomes 1).
        final double[] chromosomeBoundaries = { 0, chromosomeMaxEnd };
        final IntBuffer[] startsByChromosome =    { data.getStarts(chromosomeIndex) };
        final IntBuffer[] midpointsByChromosome = { data.getMidpoints(chromosomeIndex) };
        final IntBuffer[] endsByChromosome =      { data.getEnds(chromosomeIndex) };
        final FloatBuffer[] valuesByChromosome =  { data.getValues(chromosomeIndex) };
        // The ref's color is captured once here; when the ref later reports a null color, the
        // element falls back to this captured value.
        final Color[] chromosomeRainbowColors =   { probeColor.getColor() };
        final ParentOfOriginProbeColors[] parentOfOrigins=new ParentOfOriginProbeColors[1];
        parentOfOrigins[0]= data.getParentOfOriginProbeColors(chromosomeIndex);
        return createDensityPlotElement(
                chromosomeBoundaries,
                startsByChromosome, midpointsByChromosome, endsByChromosome, valuesByChromosome,
                chromosomeRainbowColors,
                probeColor,
                gammaProfile,
                parentOfOrigins);
    }


    private static DensityPlotElement
    createDensityPlotElement(final double[] chromosomeBoundaries,
                             final IntBuffer[] startsByChromosome,
                             final IntBuffer[] midpointsByChromosome,
                             final IntBuffer[] endsByChromosome,
                             final FloatBuffer[] valuesByChromosome,
                             final Color[] chromosomeRainbowColors,
                             final ColorRef probeColor,
                             final double[] gammaProfile,
                             final ParentOfOriginProbeColors[] parentOfOrigins)
    {
        Rectangle2D.Double boundingBox = new Rectangle2D.Double();
        // Width is taken from the last boundary alone, not as last minus first. For example,
        // boundaries {0, 1000} give x 0.5 and width 1000.5.
        boundingBox.x = chromosomeBoundaries[0] + 0.5;
        boundingBox.width = chromosomeBoundaries[chromosomeBoundaries.length - 1] + 0.5;
        boundingBox.y = BOUNDING_BOX_Y_MIN;
        boundingBox.height = BOUNDING_BOX_Y_MAX - BOUNDING_BOX_Y_MIN;

        final DensityPlotData data = new DensityPlotDataBuilder()
                .setChromosomeBoundaries(chromosomeBoundaries)
                .setStartsByChromosome(startsByChromosome)
                .setMidpointsByChromosome(midpointsByChromosome)
                .setEndsByChromosome(endsByChromosome)
                .setValuesByChromosome(valuesByChromosome)
                .setChromosomeRainbowColors(chromosomeRainbowColors)
                .setParentOfOrigins(parentOfOrigins)
                .build();

        // All three plotters share the same data, so color changes the element writes into it
        // reach whichever plotter paints.
        final DensityPlotter plotterLow = new DensityPlotterLow(data);
        final DensityPlotter plotterMedium = new DensityPlotterHigh(data, gammaProfile, DensityPlotter.HIST_DELTAS_3X3);
        final DensityPlotter plotterHigh = new DensityPlotterHigh(data, gammaProfile, DensityPlotter.HIST_DELTAS_1X1);

        return new DensityPlotElement(
                boundingBox, data, chromosomeRainbowColors,
                plotterLow, plotterMedium, plotterHigh,
                probeColor);
    }

}
