/*
 * An immutable snapshot of a plot track's display settings: value range, mode, colours and
 * visibility of probes, segments and moving-average line, and the window size and width of that
 * line, on top of TrackState's open, visible and height. Each set method returns a new instance
 * with one value changed; setLrCnMode changes three. equals compares every field, including those
 * checked by TrackState.
 */
package bd.nexus.view.track;

import java.awt.Color;

public class PlotTrackState extends TrackState {
	public final double   plotMin;
	public final double   plotMax;
	public final boolean  lrMode;
	public final Color    probeColor;
	public final Color    segmentColor;
	public final Color    movingAverageLineColor;
	public final boolean  probesVisible;
	public final boolean  segmentsVisible;
	public final boolean  movingAverageLineVisible;
	public final double   movingAverageWindowSize;
	public final int      movingAverageLineWidth;

	/**
	 * The parameter order differs from the field order: each visibility flag comes before its
	 * colour, and the moving-average visibility and colour come before window size and width. Keep
	 * this in mind when editing the set methods.
	 */
	public PlotTrackState(final boolean open, final boolean visible, final double height, final double plotMin, final double plotMax, final boolean lrMode,
	                final boolean probesVisible, final Color probeColor, final boolean segmentsVisible, final Color segmentColor,
	                final boolean movingAverageLineVisible, final Color movingAverageLineColor, final double movingAverageWindowSize, final int movingAverageLineWidth) {
		super(open, visible, height);
		this.plotMin                   = plotMin;
		this.plotMax                   = plotMax;
		this.lrMode                    = lrMode;
		this.probeColor                = probeColor;
		this.segmentColor              = segmentColor;
		this.movingAverageLineColor    = movingAverageLineColor;
		this.probesVisible             = probesVisible;
		this.segmentsVisible           = segmentsVisible;
		this.movingAverageLineVisible  = movingAverageLineVisible;
		this.movingAverageWindowSize   = movingAverageWindowSize;
		this.movingAverageLineWidth    = movingAverageLineWidth;
	}

	/**
	 * Nothing is changed in place; callers must use the returned instance.
	 */
	public PlotTrackState setProbesVisible(final boolean value) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, value, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}
	
	public PlotTrackState setSegmentsVisible(final boolean value) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, value, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}
	
	public PlotTrackState setMovingAverageLineVisible(final boolean value) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, value, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}
	
	public PlotTrackState setMovingAverageLineColor(final Color col) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, col, movingAverageWindowSize, movingAverageLineWidth);
	}
	
	public PlotTrackState setMovingAverageWindowSize(final double size) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, size, movingAverageLineWidth);
	}
	
	public PlotTrackState setMovingAverageLineWidth(final int width) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, width);
	}

	public PlotTrackState setSegmentColor(final Color col) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, col, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}

	public PlotTrackState setProbeColor(final Color col) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, col, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}
	
	/**
	 * Mode and plot range are replaced together in one copy.
	 */
	public PlotTrackState setLrCnMode(final boolean lrMode, final double plotMin, final double plotMax) {
		return new PlotTrackState(open, visible, height, plotMin, plotMax, lrMode, probesVisible, probeColor, segmentsVisible, segmentColor, movingAverageLineVisible, movingAverageLineColor, movingAverageWindowSize, movingAverageLineWidth);
	}

	/**
	 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
	 */
	private static boolean isEqual(final Object x, final Object y) {
		if (x == null) return y == null;
		return x.equals(y);
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof PlotTrackState) {
			final PlotTrackState x = (PlotTrackState)obj;
			// Doubles are compared with ==, so a NaN field never matches, while 0.0 matches -0.0.
			return super.equals(x)
			    && lrMode                   == x.lrMode
			    && x.plotMin 				== plotMin
			    && x.plotMax 				== plotMax
			    && probesVisible            == x.probesVisible
			    && segmentsVisible          == x.segmentsVisible
			    && movingAverageLineVisible == x.movingAverageLineVisible
			    && isEqual(probeColor,   x.probeColor)
			    && isEqual(segmentColor, x.segmentColor)
			    && isEqual(movingAverageLineColor, x.movingAverageLineColor)
			    && movingAverageWindowSize  == x.movingAverageWindowSize
			    && movingAverageLineWidth   == x.movingAverageLineWidth
			    ;
		}
		// Any object that is not a PlotTrackState, including a plain TrackState, is unequal.
		return false;
	}
}
