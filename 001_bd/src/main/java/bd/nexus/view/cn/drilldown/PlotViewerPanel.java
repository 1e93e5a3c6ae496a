package bd.nexus.view.cn.drilldown;

import java.awt.Color;

import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

/**
 * A plot of probe values (copy number or B allele frequency) along a chromosome: the viewer keeps
 * the display attributes of its probes, segments and moving average line, as the track
 * preferences set them. Panels whose elements read the attributes override the setters to rebuild
 * or repaint them.
 */
public class PlotViewerPanel extends ViewerPanel {

    private final String name;
    private boolean probesVisible = true;
    private Color probeColor;
    private boolean segmentsVisible = true;
    private Color segmentColor;
    private boolean movingAverageLineVisible = true;
    private Color movingAverageLineColor;
    private double movingAverageWindowSize;
    private int movingAverageLineWidth;

    /**
     * @param name the name of the plot (the track it is shown in)
     * @param flipX whether x grows to the left
     * @param flipY whether y grows upwards
     * The preferred y range starts as 0 to 1.
     */
    public PlotViewerPanel(String name, ViewElement scene, boolean flipX, boolean flipY) {
        super(scene, flipX, flipY);
        this.name = name;
        // The initial colors come from the default drill-down color map, and the moving average
        // settings from the current display options; setAttributes replaces all of them.
        probeColor = DisplayOptions.defaultDrillDownColorMap().get("Probe_color");
        segmentColor = DisplayOptions.defaultDrillDownColorMap().get("Segment_color");
        movingAverageLineColor = DisplayOptions.defaultDrillDownColorMap().get("Moving_average_line");
        movingAverageWindowSize = DisplayOptions.getInstance().getMovingAverageWindowSize();
        movingAverageLineWidth = DisplayOptions.getInstance().getMovingAverageLineWidth();
        setPreferredYMin(new DoubleModel(0));
        setPreferredYMax(new DoubleModel(1));
    }

    /**
     * Returns the plot name given at construction, so setName does not change what this returns.
     */
    @Override
    public String getName() {
        return name;
    }

    /** Whether the y axis shows log ratios (a plain plot does not switch scales). */
    public boolean isLrMode() {
        return false;
    }

    /** Sets how probes, segments and the moving average are drawn, and repaints. */
    public void setAttributes(boolean probesVisible, Color probeColor, boolean segmentsVisible, Color segColor,
                              boolean movingAverageLineVisible, Color movingAverageLineColor,
                              double movingAverageWindowSize, int movingAverageLineWidth) {
        this.probesVisible = probesVisible;
        this.probeColor = probeColor;
        this.segmentsVisible = segmentsVisible;
        this.segmentColor = segColor;
        this.movingAverageLineVisible = movingAverageLineVisible;
        this.movingAverageLineColor = movingAverageLineColor;
        this.movingAverageWindowSize = movingAverageWindowSize;
        this.movingAverageLineWidth = movingAverageLineWidth;
        // The repaint comes after every attribute is assigned, so it never draws a mix of old and
        // new settings.
        hardRepaint();
    }

    /**
     * Sets how the probe density is shown (dots or shades); the panels that draw probes override
     * this to rebuild their scene. Here it only repaints.
     */
    public void setProbeTrackVisualization(ProbeTrackVisualization probeTrackVisualization) {
        // The argument is ignored here; only subclasses use it.
        hardRepaint();
    }

    public boolean getProbesVisible() {
        return probesVisible;
    }

    public Color getProbeColor() {
        return probeColor;
    }

    public boolean getSegmentsVisible() {
        return segmentsVisible;
    }

    public Color getSegmentColor() {
        return segmentColor;
    }

    public boolean getMovingAverageLineVisible() {
        return movingAverageLineVisible;
    }

    public Color getMovingAverageLineColor() {
        return movingAverageLineColor;
    }

    public double getMovingAverageWindowSize() {
        return movingAverageWindowSize;
    }

    public int getMovingAverageLineWidth() {
        return movingAverageLineWidth;
    }
}
