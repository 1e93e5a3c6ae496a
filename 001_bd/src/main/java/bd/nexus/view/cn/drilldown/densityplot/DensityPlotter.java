/*
 * Declares painting of a density plot into a view region and tooltip lookup, and supplies fixed
 * kernels of pixel offsets with weights over which each probe's count is spread.
 */
package bd.nexus.view.cn.drilldown.densityplot;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Delegates plotting of the density plot based on number probes per column of the screen.
 */
interface DensityPlotter {

	void paint( final Graphics2D g, final AffineTransform global2view, final Rectangle viewRegion, final DensityPlotInfo plotInfo);

	String getToolTip( final ContinuousMouseEvent e);

	/**
	 * Histogram weight added at a pixel offset from the probe's own pixel.
	 */
	static class HistDelta {
		final int deltaPixX;
		final int deltaPixY;
		final int deltaCount;
		private HistDelta( final int deltaPixX, final int deltaPixY, final int deltaCount) {
			this.deltaPixX= deltaPixX;
			this.deltaPixY= deltaPixY;
			this.deltaCount= deltaCount;
		}
	}

	static final HistDelta[] HIST_DELTAS_1X1=
	{
		new HistDelta( 0, 0, 1),
	};

	/**
	 * Centre 5, edge neighbours 4, corners 1; one probe adds 25 in all.
	 */
	static final HistDelta[] HIST_DELTAS_3X3=
	{
		new HistDelta( -1, -1, 1),
	    new HistDelta( -1,  0, 4),
	    new HistDelta( -1,  1, 1),

		new HistDelta(  0, -1, 4),
		new HistDelta(  0,  0, 5),
	    new HistDelta(  0,  1, 4),

		new HistDelta(  1, -1, 1),
	    new HistDelta(  1,  0, 4),
	    new HistDelta(  1,  1, 1),
	};

}
