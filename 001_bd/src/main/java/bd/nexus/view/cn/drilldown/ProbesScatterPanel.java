package bd.nexus.view.cn.drilldown;

import java.awt.Dimension;

import legacy.bd.ui.continuous.ViewElement;

/**
 * The plot of the copy number probes of a chromosome, on a log ratio scale or a copy number
 * scale. Switching the scale resets the y range to the scale's default.
 */
public class ProbesScatterPanel extends PlotViewerPanel {

    /** The scale of the probe plot with its y range. */
    public static class ProbesPlotState {
        /**
         * True for the log ratio scale, false for the copy number scale.
         */
        public final boolean lrMode;
        public final double plotMin;
        public final double plotMax;

        public ProbesPlotState(boolean lrMode, double plotMin, double plotMax) {
            this.lrMode = lrMode;
            this.plotMin = plotMin;
            this.plotMax = plotMax;
        }

        @Override
        public String toString() {
            return "ProbesPlotState(" + (lrMode ? "log ratio" : "copy number") + ", " + plotMin + " to " + plotMax + ")";
        }
    }

    /** Copy number scale: 0 to 5 copies. */
    public static final ProbesPlotState DEFAULT_CN_PLOT_STATE = new ProbesPlotState(false, 0.0, 5.0);
    /** Log ratio scale: -3 to 3. */
    public static final ProbesPlotState DEFAULT_LR_PLOT_STATE = new ProbesPlotState(true, -3.0, 3.0);

    private static final int PREFERRED_HEIGHT = 200;

    private boolean lrMode;

    public ProbesScatterPanel(String name, ViewElement scene, boolean flipX, boolean flipY, boolean lrMode) {
        super(name, scene, flipX, flipY);
        this.lrMode = lrMode;
        // The starting y range is the chosen scale's default: -3 to 3 or 0 to 5.
        ProbesPlotState initial = lrMode ? DEFAULT_LR_PLOT_STATE : DEFAULT_CN_PLOT_STATE;
        getPreferredYMin().setValue(initial.plotMin);
        getPreferredYMax().setValue(initial.plotMax);
    }

    @Override
    public boolean isLrMode() {
        return lrMode;
    }

    /** Switches the scale; the y range becomes the new scale's default. */
    public void setLrMode(boolean lrMode) {
        // Only a real change resets the range. Setting the same scale again keeps a y range the
        // user set.
        if (this.lrMode != lrMode) {
            this.lrMode = lrMode;
            setPlotState(lrMode ? DEFAULT_LR_PLOT_STATE : DEFAULT_CN_PLOT_STATE);
        }
    }

    /** Shows the state's y range (the scale itself is set with {@link #setLrMode}). */
    public void setPlotState(ProbesPlotState state) {
        getPreferredYMin().setValue(state.plotMin);
        getPreferredYMax().setValue(state.plotMax);
        // The preferred bounds are stored even when empty or inverted. The view's global range
        // changes only when max exceeds min.
        if (state.plotMax > state.plotMin) {
            getView().setGlobalYRange(state.plotMin, state.plotMax);
        }
        hardRepaint();
    }

    /** As wide as the layout allows, a plot's height high. */
    @Override
    public Dimension getMaximumSize() {
        // Short.MAX_VALUE lets layouts stretch the width. The height stays at 200 unless a maximum
        // size was set explicitly.
        return isMaximumSizeSet() ? super.getMaximumSize() : new Dimension(Short.MAX_VALUE, PREFERRED_HEIGHT);
    }
}
