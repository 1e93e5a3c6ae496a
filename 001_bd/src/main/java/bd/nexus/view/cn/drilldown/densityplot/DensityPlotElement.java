/*
 * Paints a probe density view by choosing one of three plotters on each paint, based on how many
 * probes fall into each pixel column. Every paint builds a fresh DensityPlotInfo from the current
 * transform and view region. The chosen plotter is remembered, so toolTip asks the plotter that
 * drew last. The probe color follows a ColorRef: a non-null color overwrites every entry of the
 * shared color array, and a null color restores the rainbow colors.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.GenomeScatterElementable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

public class DensityPlotElement
        extends ViewElementAdapter<Void>
        implements GenomeScatterElementable
{
    /**
     * The cutoffs are inclusive upper bounds: up to 5 probes per column selects the low plotter,
     * above 5 up to 1000 the medium one, and above 1000 the high one.
     */
    private static final double PLOTTER_CUTOFF_LOW_TO_MEDIUM = 5.0;
    private static final double PLOTTER_CUTOFF_MEDIUM_TO_HIGH = 1000.0;

    private final Rectangle2D.Double boundingBox;
    private final DensityPlotData         data;
    private final Color[]                 chromosomeRainbowColors;
    private       ColorRef                probeColorRef;
    private       Color                   probeColor;
    private final DensityPlotter          plotterLow;
    private final DensityPlotter          plotterMedium;
    private final DensityPlotter          plotterHigh;
    private       DensityPlotter          currentDensityPlotter = null;

    DensityPlotElement(final Rectangle2D.Double boundingBox,
                       final DensityPlotData data,
                       final Color[] chromosomeRainbowColors,
                       final DensityPlotter plotterLow,
                       final DensityPlotter plotterMedium,
                       final DensityPlotter plotterHigh,
                       final ColorRef probeColorRef)
    {
        this.boundingBox = boundingBox;
        this.data = data;
        this.chromosomeRainbowColors = chromosomeRainbowColors;
        this.plotterLow = plotterLow;
        this.plotterMedium = plotterMedium;
        this.plotterHigh = plotterHigh;
        this.probeColorRef = probeColorRef;
        updateProbeColor();
    }

    @Override
    public void setSoleColorRef(ColorRef soleColor)
    {
        probeColorRef = soleColor;
        if(hasProbeColorChanged())
            updateProbeColor();
    }

    private void updateProbeColor()
    {
        probeColor = probeColorRef.getColor();
        // The builder copied data.chromosomeColors from this same rainbow array, so the lengths
        // match for arraycopy.
        if(probeColor != null)
            Arrays.fill(data.chromosomeColors, probeColor);
        else
            System.arraycopy(chromosomeRainbowColors, 0, data.chromosomeColors, 0, chromosomeRainbowColors.length);
    }

    private boolean hasProbeColorChanged()
    {
        // The comparison is by reference: a different Color instance with the same RGB still
        // counts as a change and triggers a refill.
        return probeColorRef.getColor() != probeColor;
    }

    public Rectangle2D boundingBox()
    {
        return boundingBox;
    }

    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion)
    {
        // Checked on every paint as well as in setSoleColorRef, because the ref's color can change
        // without a new ref being set.
        if(hasProbeColorChanged())
            updateProbeColor();

        final DensityPlotInfo info = new DensityPlotInfoBuilder()
                .setData(data)
                .setGlobal2View(global2view)
                .setViewRegion(viewRegion)
                .build();

        // Clearing the plotter makes toolTip return null while nothing is drawn.
        if(info.nVisibleProbes == 0 || !probeColorRef.isVisible())
        {
            currentDensityPlotter = null;
            return;
        }

        // For example, 5.0 selects the low plotter, 5.01 the medium one and 1000.5 the high one.
        if(info.probesPerPixelColumn <= PLOTTER_CUTOFF_LOW_TO_MEDIUM)
            currentDensityPlotter = plotterLow;
        else if(info.probesPerPixelColumn <= PLOTTER_CUTOFF_MEDIUM_TO_HIGH)
            currentDensityPlotter = plotterMedium;
        else {
            currentDensityPlotter = plotterHigh;
        }

        currentDensityPlotter.paint(g, global2view, viewRegion, info);
    }


    public String toolTip(ContinuousMouseEvent e)
    {
        return currentDensityPlotter == null ? null : currentDensityPlotter.getToolTip(e);
    }
}
