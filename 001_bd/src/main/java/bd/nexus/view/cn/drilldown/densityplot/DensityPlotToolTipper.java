/*
 * Declares one operation that turns a continuous mouse event into tooltip text.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * TipDecider for density plot.
 */
interface DensityPlotToolTipper {

	String determineToolTip( final ContinuousMouseEvent e);

}
