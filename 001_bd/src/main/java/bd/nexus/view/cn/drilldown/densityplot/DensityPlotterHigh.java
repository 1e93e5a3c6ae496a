package bd.nexus.view.cn.drilldown.densityplot;

import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginProbeColors;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Delegates plotting of the high-density density plot.
 */
class DensityPlotterHigh implements DensityPlotter {

	/** Show alpha shading, mainly for debugging. */
	private static final boolean SHOW_ALPHA_DIST= false;

	/** Chromosome boundaries, colors, and probe coordinates. */
	private final DensityPlotData data;

	/** Gamma needed to achieve predetermined alpha distribution. */
	private final double[] gammaProfile;

	/** Pixel deltas around a probe, used in determining alpha. */
	private final HistDelta[] histDeltas;

	DensityPlotterHigh( final DensityPlotData data, final double[] gammaProfile, final HistDelta[] histDeltas) {
		this.data= data;
		this.gammaProfile= gammaProfile;
		this.histDeltas= histDeltas;
	}

    @Override
	public void paint( final Graphics2D g,
    		final AffineTransform global2view, final Rectangle viewRegion, final DensityPlotInfo info) {

		// Allocate histogram & colors.
		final int histX= viewRegion.x;
		final int histY= viewRegion.y;
		// One extra column so a probe rounding onto the right edge still lands inside the
		// histogram.
		final int histWd= viewRegion.width + 1;
		final int histHt= viewRegion.height;
		if ( histWd <= 0 || histHt <= 0) {
			// Don't paint if viewer window is too small.
			return;
		}

		// Indexed [x][y]; the pixel arrays below are row-major, x + histWd * y.
		final double[][] hist= new double[ histWd][ histHt];
		final HistCountWithPixelIndex[] sortedCounts= new HistCountWithPixelIndex[ histWd * histHt];
		final int[] pixels= new int[ histWd * histHt];
		final BufferedImage bufferedImage= new BufferedImage( histWd, histHt, BufferedImage.TYPE_INT_ARGB);

		final ArrayList<PixelOverlayColor> pixelOverlayColors= new ArrayList<>();
		// The order below matters: colours must be filled before alphas are ORed in, and overlays
		// come last so they replace the shaded pixels.
		countProbesInEachPixel( global2view, info, histX, histY, histWd, histHt, hist, pixelOverlayColors);

		for ( final double[] histColumn : hist) {
			smoothProbesPerColumn( histColumn);
		}

		populateSortedCounts( histWd, histHt, hist, sortedCounts);

		fillInPixelColors( global2view, info, histX, histWd, histHt, pixels);

		fillInPixelAlphasFromSortedCounts( pixels, sortedCounts);

		for ( final PixelOverlayColor pixelOverlayColor : pixelOverlayColors) {
			pixelOverlayColor.overlayColor( histWd, histHt, pixels);
		}

		bufferedImage.setRGB( 0, 0, histWd, histHt, pixels, 0, histWd);
		g.drawImage( bufferedImage, histX, histY, null);
    }

	@Override
	public String getToolTip( final ContinuousMouseEvent e) {
		// TODO Determine probe attributes and produce a tool tip.
		return null;
	}

	private void countProbesInEachPixel( final AffineTransform global2view, final DensityPlotInfo info,
			final int histX, final int histY, final int histWd, final int histHt, final double[][] hist,
			final ArrayList<PixelOverlayColor> pixelOverlayColors) {
		// Count the probes.
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();
		for ( int chromosomeIndex= info.chromosomeIndexMin; chromosomeIndex <= info.chromosomeIndexMax; ++chromosomeIndex) {
			final int nProbesOnChromosome= data.nProbesByChromosome[ chromosomeIndex];
			final double chromosomeOffsetX= data.chromosomeBoundaries[ chromosomeIndex];
			final IntBuffer midpoints= data.midpointsByChromosome[ chromosomeIndex];
			final FloatBuffer values= data.valuesByChromosome[ chromosomeIndex];
			final ParentOfOriginProbeColors parentOfOrigins= data.parentOfOrigins[ chromosomeIndex];

			final int probeIndexMinOfChromosome= info.decideProbeIndexMinOfChromosome(chromosomeIndex);
			final int probeIndexMaxOfChromosome= info.decideProbeIndexMaxOfChromosome(chromosomeIndex, nProbesOnChromosome);

			for ( int probeIndex= probeIndexMinOfChromosome; probeIndex <= probeIndexMaxOfChromosome; ++probeIndex) {
				ptSrc.x= midpoints.get( probeIndex) + chromosomeOffsetX;
				ptSrc.y= values.get( probeIndex);
				global2view.transform( ptSrc, ptDst);
				// Positions are rounded to pixel, then made relative to the view origin; offsets
				// outside the view are dropped below.
				final int pixX= (int) Math.round( ptDst.x) - histX;
				final int pixY= (int) Math.round( ptDst.y) - histY;
				// Count this probe in current pixel plus deltas if hi detail.
				final HistDelta[] histDeltas= this.histDeltas;
				for (final HistDelta histDelta : histDeltas) {
					final int x= pixX + histDelta.deltaPixX;
					final int y= pixY + histDelta.deltaPixY;
					if ( 0 <= x && x < histWd && 0 <= y && y < histHt) {
						hist[ x][ y]+= histDelta.deltaCount;
					}
				}

				final Color parentOfOriginColor=
						parentOfOrigins.getColor(probeIndex);
				if (parentOfOriginColor != null) {
					// Overlays keep the unclipped pixel position; PixelOverlayColor receives the
					// bounds to handle pixels outside the view.
					pixelOverlayColors.add(new PixelOverlayColor(
							pixX, pixY,
							parentOfOriginColor.getRGB()));
				}
			}
		}
	}

	/**
	 * Damps dense columns: 10 / (10 + mean) gives scale 0.5 at a mean of 10 probes per pixel, so
	 * counts in sparse columns stay close to full.
	 */
	private void smoothProbesPerColumn( final double[] histColumn) {
		double totalProbes= 0;
		for (final double probeCount : histColumn) {
			totalProbes+= probeCount;
		}
		final double probesPerPixel= totalProbes / histColumn.length;
		final double scale= 10 / (10 + probesPerPixel);
		for ( int hc= 0; hc < histColumn.length; ++hc) {
			histColumn[hc]*= scale;
		}
	}

	private void fillInPixelColors(final AffineTransform global2view, final DensityPlotInfo info, final int histX, final int histWd,
			final int histHt, final int[] pixels) {
		// Set each visible chromosome's color across its pixel columns.
		// This sets all the pixel colors, except for alpha (done next).
		final Point2D.Double ptSrc= new Point2D.Double();
		final Point2D.Double ptDst= new Point2D.Double();
		for ( int chromosomeIndex= info.chromosomeIndexMin; chromosomeIndex <= info.chromosomeIndexMax; ++chromosomeIndex) {
			final Color rgb= data.chromosomeColors[ chromosomeIndex];
			final int red= rgb.getRed();
			final int green= rgb.getGreen();
			final int blue= rgb.getBlue();
			final int rgbMin= Math.min( red, Math.min( green, blue));
			// Removes the grey part of the chromosome colour and leaves alpha at zero, so the
			// alpha pass can OR its value into the top byte.
			final int chromosomeColor= ( red - rgbMin) << 16 | ( green - rgbMin) << 8 | ( blue - rgbMin);

			ptSrc.x= data.chromosomeBoundaries[ chromosomeIndex] + 0.5;
			global2view.transform( ptSrc, ptDst);
			int pixXMin= (int) Math.round( ptDst.x) - histX;
			if ( pixXMin < histWd) {
				if ( pixXMin < 0) {
					pixXMin= 0;
				}
				// Reads the next boundary, so chromosomeBoundaries must have nChromosomes + 1
				// entries.
				ptSrc.x= data.chromosomeBoundaries[ chromosomeIndex + 1 ] + 0.5;
				global2view.transform( ptSrc, ptDst);
				int pixXMax= (int) Math.round( ptDst.x) - histX;
				if ( pixXMax >= 0) {
					if ( pixXMax >= histWd) {
						pixXMax= histWd - 1;
					}
					// set colors for all pixel columns y, pixXMin..pixXMax (inclusive)
					for ( int y= 0; y < histHt; ++y) {
						final int rowOffset= y * histWd;
						final int fromIndex= rowOffset + pixXMin;
						final int toIndex= rowOffset + pixXMax + 1;
						Arrays.fill( pixels, fromIndex, toIndex, chromosomeColor);
					}
				}
			}
		}
	}

	/**
	 * Ties on count are broken by pixel index so the sort order is total and repeatable.
	 */
	private static class HistCountWithPixelIndex implements Comparable<HistCountWithPixelIndex> {
		private final double histCount;
		private final int pixelIndex;
		private HistCountWithPixelIndex(final double histCount, final int pixelIndex) {
			this.histCount= histCount;
			this.pixelIndex= pixelIndex;
		}
		@Override
		public int compareTo( final HistCountWithPixelIndex other) {
			int cmp= Double.compare( histCount, other.histCount);
			if ( cmp == 0) {
				cmp= Integer.compare( pixelIndex, other.pixelIndex);
			}
			return cmp;
		}
	}

	private void populateSortedCounts(final int histWd, final int histHt, final double[][] hist,
			final HistCountWithPixelIndex[] sortedCounts) {
		for ( int x= 0; x < histWd; ++x) {
			final double[] histColumn= hist[x];
			for ( int y= 0; y < histHt; ++y) {
				final int pixelIndex= x + histWd * y;
				sortedCounts[pixelIndex]= new HistCountWithPixelIndex( histColumn[y], pixelIndex);
			}
		}
		// Ascending, so the smallest counts get the lowest alphas.
		Arrays.sort( sortedCounts);
	}

	/**
	 * Set alpha levels of pixels on histogram using a predetermined distribution of the last byte.
	 * @param pixels initial pixels, whose alphas are 0 prior to function invocation, and set upon completion
	 * @param sortedCounts initial probe counts with pixel indices, for deriving alpha levels, sorted by counts
	 */
	private void fillInPixelAlphasFromSortedCounts(final int[] pixels, final HistCountWithPixelIndex[] sortedCounts) {
		// Set alpha in pixels.
		// Enforce alpha quotas, then populate alpha bucket.

		// Ignore/trash any very small counts, like 1e-304, which mess up the comparison of such.
		int sortedCountIndex;
		// Leading near-zero counts are skipped and keep alpha 0, which leaves those pixels
		// transparent.
		for ( sortedCountIndex= 0; sortedCountIndex < sortedCounts.length; ++sortedCountIndex) {
			if ( Math.abs( sortedCounts[ sortedCountIndex].histCount) < 1e-10) {
				continue;
			}
			break;
		}

		int nLeftOverPixels= 0;
		int alpha= 1;
		for ( ; alpha < 255; ++alpha) {
			final int maskingAlpha= alpha << 24;
			int nNormalPixels= 0;
			int nPrevEqualPixels= 0;
			int nPlaceHolderPixels;
			// gammaProfile needs at least 26 entries, since alpha reaches 254 and 254 / 10 is 25.
			final double gamma= gammaProfile[ alpha / 10];
			final int nRemainingCounts= sortedCounts.length - sortedCountIndex;
			final int nRemainingAlphas= 256 - alpha;
			// Shares the remaining pixels evenly among the remaining alpha levels, scaled by
			// gamma; e.g. 1000 pixels left at alpha 6 with gamma 1 gives round(1000 / 250) = 4.
			int targetPixelsPerAlpha= (int) Math.round( gamma * nRemainingCounts / nRemainingAlphas);
			// Pixels already taken as ties at the previous level count toward this level's quota
			// instead of taking new pixels.
			if ( targetPixelsPerAlpha <= nLeftOverPixels) {
				nPlaceHolderPixels= targetPixelsPerAlpha;
				nLeftOverPixels-= targetPixelsPerAlpha; // Reduce so as not to grow in target pixels.
			} else {
				nPlaceHolderPixels= nLeftOverPixels; // Include partial placement in next alpha group.
				targetPixelsPerAlpha-= nLeftOverPixels; // Error value to be added into next alpha group.
				nLeftOverPixels= 0; // Leave zero if nothing left over.
				double previousHistCount= Double.NaN;
				while (sortedCountIndex < sortedCounts.length && targetPixelsPerAlpha > 0) {
					final HistCountWithPixelIndex sortedCount= sortedCounts[ sortedCountIndex];
					pixels[ sortedCount.pixelIndex]|= maskingAlpha;
					previousHistCount= sortedCount.histCount;
					++sortedCountIndex;
					--targetPixelsPerAlpha;
					++nNormalPixels;
				}
				// Find exact counts equal to previous (extreme) count.
				while ( sortedCountIndex < sortedCounts.length && sortedCounts[ sortedCountIndex].histCount == previousHistCount) {
					pixels[ sortedCounts[ sortedCountIndex].pixelIndex]|= maskingAlpha;
					++sortedCountIndex;
					++nLeftOverPixels; // Allow partial alpha to float to next group.
				}
				nPrevEqualPixels= nLeftOverPixels;
			}
			if ( SHOW_ALPHA_DIST ) {System.out.println( alpha + "\t" + gamma +"\t" + nNormalPixels + "\t + " + nPlaceHolderPixels + "\t" + nPrevEqualPixels);}
		}

		// Assign max alpha to all extreme pixels that didn't make it into previous alpha groups.
		while (sortedCountIndex < sortedCounts.length) {
			pixels[ sortedCounts[ sortedCountIndex++].pixelIndex]|= 0xFF000000;
		}
	}
}
