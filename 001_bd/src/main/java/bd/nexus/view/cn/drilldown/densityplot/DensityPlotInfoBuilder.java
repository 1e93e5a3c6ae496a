package bd.nexus.view.cn.drilldown.densityplot;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.nio.IntBuffer;

/**
 * Determines range of probes to be drawn in current view region.
 */
class DensityPlotInfoBuilder {

	private static final int UNDEFINED_INDEX= Integer.MIN_VALUE;

	private DensityPlotData data= null;
	private AffineTransform global2view= null;
	private Rectangle viewRegion= null;

	DensityPlotInfoBuilder setData( final DensityPlotData data ) {
		this.data= data;
		return this;
	}

	DensityPlotInfoBuilder setGlobal2View( final AffineTransform global2view ) {
		this.global2view= global2view;
		return this;
	}

	DensityPlotInfoBuilder setViewRegion( final Rectangle viewRegion ) {
		this.viewRegion= viewRegion;
		return this;
	}

	/** Immutable empty plot info in case we scroll off the screen. */
	private static final DensityPlotInfo EMPTY_PLOT_INFO= new DensityPlotInfo( 0, 0.0, 0, -1, UNDEFINED_INDEX, UNDEFINED_INDEX);
	/**
	 * Requires data, transform and view region to be set; returns the shared empty info when no
	 * chromosome with probes overlaps the view, so callers must not mutate it.
	 */
	DensityPlotInfo build() {
		if ( data == null || global2view == null || viewRegion == null) {
			throw new IllegalArgumentException( "Plot info input is incomplete");
		}
		DensityPlotInfo info= EMPTY_PLOT_INFO;
		// Determine min chromosome by its last visible end.
		final int chromosomeIndexMin= findChromosomeIndexMin();
		// A min index equal to nChromosomes means every chromosome with probes ends left of the
		// view.
		if ( chromosomeIndexMin < data.nChromosomes) {
			// Determine max chromosome by its first visible start.
			final int chromosomeIndexMax= findChromosomeIndexMax( chromosomeIndexMin);
			// Max can fall below min when the first overlapping chromosome starts right of the
			// view, leaving nothing visible.
			if ( chromosomeIndexMax >= chromosomeIndexMin) {
				// Determine min probe by its last visible end.
				final int probeIndexMin= findProbeIndexMin( chromosomeIndexMin);
				// Determine max probe by its first visible start.
				final int probeIndexMax= findProbeIndexMax( chromosomeIndexMax);
				// Estimate visible probes between first and last.
				final int nVisibleProbes= estimateVisibleProbes( chromosomeIndexMin, chromosomeIndexMax, probeIndexMin, probeIndexMax);
				// Fractional on purpose; e.g. 3000 probes over a 600-pixel width gives 5.0 probes
				// per column.
				final double probesPerPixelColumn= (double) nVisibleProbes / viewRegion.width;
				info= new DensityPlotInfo( nVisibleProbes, probesPerPixelColumn, chromosomeIndexMin, chromosomeIndexMax, probeIndexMin, probeIndexMax);
			}
		}
		return info;
	}

	/**
	 * Scans left to right for the first chromosome with probes whose last probe end, shifted half
	 * a unit right, maps at or past the view's left edge. Chromosomes without probes are skipped.
	 */
	private int findChromosomeIndexMin() {
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();

		// Find first chromosome by probe near end to overlap view region.
		int chromosomeIndexMin;
		for ( chromosomeIndexMin= 0; chromosomeIndexMin < data.nChromosomes; ++chromosomeIndexMin) {
			if ( data.nProbesByChromosome[chromosomeIndexMin] > 0) {
				// The 0.5 offset counts a probe touching the edge as visible.
				ptSrc.x= data.chromosomeBoundaries[ chromosomeIndexMin] + data.probeEndMaxByChromosome[ chromosomeIndexMin] + 0.5;
				global2view.transform( ptSrc, ptDst);
				if ( ptDst.x >= viewRegion.x) {
					break;
				}
			}
		}
		// Returns nChromosomes when no chromosome qualifies.
		return chromosomeIndexMin;
	}

	/**
	 * Scans right to left, stopping at chromosomeIndexMin, for the last chromosome with probes
	 * whose first start maps at or before the view's right edge.
	 */
	private int findChromosomeIndexMax( final int chromosomeIndexMin) {
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();

		// Find last chromosome by probe near start to overlap view region.
		int chromosomeIndexMax;
		for ( chromosomeIndexMax= data.nChromosomes - 1; chromosomeIndexMax >= chromosomeIndexMin; --chromosomeIndexMax) {
			if ( data.nProbesByChromosome[chromosomeIndexMax] > 0) {
				ptSrc.x= data.chromosomeBoundaries[ chromosomeIndexMax] + data.probeStartMinByChromosome[ chromosomeIndexMax] - 0.5;
				global2view.transform( ptSrc, ptDst);
				if ( ptDst.x <= viewRegion.x + viewRegion.width) {
					break;
				}
			}
		}
		// Returns chromosomeIndexMin - 1 when none qualifies.
		return chromosomeIndexMax;
	}

	/**
	 * Assumes probe ends on the chromosome are sorted ascending, so the first end reaching the
	 * left edge marks the first visible probe.
	 */
	private int findProbeIndexMin( final int chromosomeIndexMin) {
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();

		// Find first probe by end to overlap view region.
		final double chromosomeOffsetX= data.chromosomeBoundaries[ chromosomeIndexMin];
		final IntBuffer ends= data.endsByChromosome[ chromosomeIndexMin];
		final int nProbesOnChromosome= data.nProbesByChromosome[ chromosomeIndexMin];

		int probeIndexMin;
		for ( probeIndexMin= 0; probeIndexMin < nProbesOnChromosome; ++probeIndexMin) {
			ptSrc.x= chromosomeOffsetX + ends.get( probeIndexMin) + 0.5;
			global2view.transform( ptSrc, ptDst);
			if ( ptDst.x >= viewRegion.x) {
				break;
			}
		}
		// Cannot happen if the chromosome was chosen by findChromosomeIndexMin, since its maximum
		// end already reached the view.
		if ( probeIndexMin == nProbesOnChromosome) {
			throw new IllegalStateException( "No overlapping probes on first chromosome (probeIndexMin == nProbesOnChromosome)");
		}
		return probeIndexMin;
	}

	/**
	 * Mirror of findProbeIndexMin using starts from the right edge; assumes starts are sorted
	 * ascending.
	 */
	private int findProbeIndexMax( final int chromosomeIndexMax) {
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();

		// Find last probe by start to overlap view region.
		final double chromosomeOffsetX= data.chromosomeBoundaries[ chromosomeIndexMax];
		final IntBuffer starts= data.startsByChromosome[ chromosomeIndexMax];
		final int nProbesOnChromosome= data.nProbesByChromosome[ chromosomeIndexMax];

		int probeIndexMax;
		for ( probeIndexMax= nProbesOnChromosome - 1; probeIndexMax >= 0; --probeIndexMax) {
			ptSrc.x= chromosomeOffsetX + starts.get( probeIndexMax) - 0.5;
			global2view.transform( ptSrc, ptDst);
			if ( ptDst.x <= viewRegion.x + viewRegion.width) {
				break;
			}
		}
		if ( probeIndexMax < 0) {
			throw new IllegalStateException( "No overlapping probes on first chromosome (probeIndexMax < 0)");
		}
		return probeIndexMax;
	}

	/**
	 * Counts probes from probeIndexMin on the first chromosome through probeIndexMax on the last,
	 * including every probe of chromosomes in between.
	 */
	private int estimateVisibleProbes( final int chromosomeIndexMin, final int chromosomeIndexMax,
			final int probeIndexMin, final int probeIndexMax) {
		// Estimate visible probes between first and last.
		final int nVisibleProbes;
		if ( chromosomeIndexMin == chromosomeIndexMax) {
			nVisibleProbes= probeIndexMax - probeIndexMin + 1;
		} else {
			// Determine number of visible probes, including any not-quite-visible chromosomes.
			int nVisibleProbes_= 0;
			for ( int chromosomeIndex= chromosomeIndexMin; chromosomeIndex <= chromosomeIndexMax; ++chromosomeIndex) {
				nVisibleProbes_+= data.nProbesByChromosome[ chromosomeIndex];
			}
			// Drops probes before probeIndexMin on the first chromosome.
			nVisibleProbes_-= probeIndexMin;
			// Drops probes after probeIndexMax on the last; e.g. 100 probes with max 89 removes
			// 10.
			nVisibleProbes_-= data.nProbesByChromosome[chromosomeIndexMax] - probeIndexMax - 1;
			nVisibleProbes= nVisibleProbes_;
		}
		return nVisibleProbes;
	}

}
