/*
 * Renders probes as a density image instead of individual shapes. Each probe's midpoint and value
 * map to a pixel, which adds counts to a 3×3 neighbourhood of an int array covering the view
 * region, two columns wider. A sorted copy of the counts picks a saturation count. Each cell then
 * becomes ARGB from its column's chromosome colour and an alpha that grows with the count.
 * Parent-of-origin probes are stamped over the result afterwards, the image is drawn at the view
 * region's origin, and no tooltips are offered.
 */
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
 * DensityPlotter impl that renders probe counts per pixel as a histogram image
 */
class DensityPlotterMedium implements DensityPlotter {

    /**
     * With at least this many non-zero pixels, the saturation count is chosen so that at least
     * this many pixels are fully opaque.
     */
    private final static int MIN_OPAQUE_PIXELS = 100;
    /**
     * Smallest alpha fraction for any pixel with a non-zero count.
     */
    private static final double MIN_DARKNESS = 0.33;

    private final DensityPlotData data;

    DensityPlotterMedium(DensityPlotData data) {
        this.data = data;
    }

    @Override
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, DensityPlotInfo info) {
        final int histX = viewRegion.x;
        final int histY = viewRegion.y;
        final int histWd = viewRegion.width + 2;
        final int histHt = viewRegion.height;

        // BufferedImage rejects non-positive sizes, so an empty view draws nothing.
        if (histWd > 0 && histHt > 0) {
            final int[] hist = new int[histWd * histHt];
            final BufferedImage bufferedImage = new BufferedImage(histWd, histHt, BufferedImage.TYPE_INT_ARGB);
            final ArrayList<PixelOverlayColor> pixelOverlayColors = new ArrayList<>();

            populatePixelProbeCounts(global2view, info, histX, histY, histWd, histHt, hist, pixelOverlayColors);
            // Sort a copy; hist itself must stay in pixel order for the conversion below.
            final int[] sortedHist = Arrays.copyOf(hist, hist.length);
            Arrays.sort(sortedHist);
            final int histMax = determineHistMax(sortedHist);
            // If no probe touched the image, it stays fully transparent, as a new ARGB image is,
            // but it is still drawn.
            if (histMax > 0) {
                final int[] pixelColumnColors = determinePixelColumnColors(global2view, info, histX, histWd);
                convertHistFromCountsToColors(histWd, histHt, hist, histMax, pixelColumnColors);

                // Overlays run after conversion, so they replace the density colour at their
                // pixels; where two overlap, the later one in probe order wins.
                for (PixelOverlayColor pixelOverlayColor : pixelOverlayColors) {
                    pixelOverlayColor.overlayColor(histWd, histHt, hist);
                }

                bufferedImage.setRGB(0, 0, histWd, histHt, hist, 0, histWd);
            }
            g.drawImage(bufferedImage, histX, histY, null);
        }
    }

    @Override
    public String getToolTip(ContinuousMouseEvent e) {
        return null;
    }

    private void populatePixelProbeCounts(AffineTransform global2view, DensityPlotInfo info, int histX, int histY, int histWd, int histHt,
            final int[] hist, ArrayList<PixelOverlayColor> pixelOverlayColors) {

        final Point2D.Double ptSrc = new Point2D.Double();
        final Point2D.Double ptDst = new Point2D.Double();

        for (int chromosomeIndex = info.chromosomeIndexMin; chromosomeIndex <= info.chromosomeIndexMax; chromosomeIndex++) {
            final int nProbesOnChromosome = data.nProbesByChromosome[chromosomeIndex];
            final double chromosomeOffsetX = data.chromosomeBoundaries[chromosomeIndex];

            final IntBuffer midpoints = data.midpointsByChromosome[chromosomeIndex];
            final FloatBuffer values = data.valuesByChromosome[chromosomeIndex];

            final ParentOfOriginProbeColors parentOfOrigins = data.parentOfOrigins[chromosomeIndex];

            final int probeIndexMinOfChromosome = info.decideProbeIndexMinOfChromosome(chromosomeIndex);
            final int probeIndexMaxOfChromosome = info.decideProbeIndexMaxOfChromosome(chromosomeIndex, nProbesOnChromosome);

            for (int probeIndex = probeIndexMinOfChromosome; probeIndex <= probeIndexMaxOfChromosome; probeIndex++) {
                ptSrc.x = midpoints.get(probeIndex) + chromosomeOffsetX;
                ptSrc.y = values.get(probeIndex);

                global2view.transform(ptSrc, ptDst);
                // Round to the nearest pixel relative to the image origin; off-image pixels are
                // kept, so a probe just outside can still count into edge cells.
                final int pixX = ((int) Math.round(ptDst.x)) - histX;
                final int pixY = ((int) Math.round(ptDst.y)) - histY;

                for (HistDelta histDelta : HIST_DELTAS_3X3) {
                    final int x = pixX + histDelta.deltaPixX;
                    final int y = pixY + histDelta.deltaPixY;
                    if ((0 <= x) && (x < histWd) && (0 <= y) && (y < histHt)) {
                        // Cells are row-major: index x + width * y.
                        hist[x + histWd * y] += histDelta.deltaCount;
                    }
                }

                // A null colour means the probe gets no overlay.
                final Color parentOfOriginColor = parentOfOrigins.getColor(probeIndex);
                if (parentOfOriginColor != null) {
                    pixelOverlayColors.add(new PixelOverlayColor(pixX, pixY, parentOfOriginColor.getRGB()));
                }
            }
        }
    }

    /**
     * Chooses the count at which a pixel reaches full darkness. With fewer than 100 non-zero
     * pixels it is 1, so every touched pixel is opaque. Otherwise it is the count ranked
     * nOpaquePixels from the top: 50,000 non-zero pixels give 1% = 500, so the 500th largest count
     * is used; 5,000 give 50, which is raised to 100.
     */
    private int determineHistMax(int[] sortedHist) {
        // a better name would be histCountOfThisManyPixelsIsOpaque
        int histMax;
        int firstNonZeroIndex = 0;
        while (firstNonZeroIndex < sortedHist.length && sortedHist[firstNonZeroIndex] == 0) firstNonZeroIndex++;
        final int nNonZeroPixels = sortedHist.length - firstNonZeroIndex;
        if (nNonZeroPixels == 0) {
            histMax = 0;

        } else if (nNonZeroPixels < MIN_OPAQUE_PIXELS) {
            histMax = 1;

        } else {
            int nOpaquePixels = (int) Math.round(0.01 * nNonZeroPixels);
            if (nOpaquePixels < MIN_OPAQUE_PIXELS) {
                nOpaquePixels = MIN_OPAQUE_PIXELS;
            }
            if (nOpaquePixels > nNonZeroPixels) {
                nOpaquePixels = nNonZeroPixels;
            }
            histMax = sortedHist[sortedHist.length - nOpaquePixels];
        }
        return histMax;
    }

    /**
     * Maps each visible chromosome's boundary range to pixel columns, clipped to the image, and
     * fills those columns with its RGB, alpha dropped. It reads chromosomeBoundaries at index + 1,
     * so that array needs an entry past chromosomeIndexMax. A column shared by two chromosomes
     * takes the later one; uncovered columns stay 0.
     */
    private int[] determinePixelColumnColors(AffineTransform global2view, DensityPlotInfo info, int histX, int histWd) {
        final Point2D.Double ptSrc = new Point2D.Double();
        final Point2D.Double ptDst = new Point2D.Double();
        final int[] pixelColumnColors = new int[histWd];
        if (pixelColumnColors.length > 0) {
            for (int chromosomeIndex = info.chromosomeIndexMin; chromosomeIndex <= info.chromosomeIndexMax; chromosomeIndex++) {
                final int chromosomeColor = data.chromosomeColors[chromosomeIndex].getRGB() & 0xffffff;

                ptSrc.x = data.chromosomeBoundaries[chromosomeIndex] + 0.5;
                global2view.transform(ptSrc, ptDst);
                int pixXMin = ((int) Math.round(ptDst.x)) - histX;
                // Chromosomes starting right of the image are skipped; a start left of it is
                // clamped to column 0.
                if (pixXMin < pixelColumnColors.length) {
                    if (pixXMin < 0) pixXMin = 0;

                    ptSrc.x = data.chromosomeBoundaries[chromosomeIndex + 1] + 0.5;
                    global2view.transform(ptSrc, ptDst);
                    int pixXMax = ((int) Math.round(ptDst.x)) - histX;
                    // Chromosomes ending left of the image are skipped; the end is clamped to the
                    // last column, and +1 is needed because fill's upper bound is exclusive.
                    if (pixXMax >= 0) {
                        if (pixXMax >= pixelColumnColors.length) pixXMax = pixelColumnColors.length - 1;

                        Arrays.fill(pixelColumnColors, pixXMin, pixXMax + 1, chromosomeColor);
                    }
                }
            }
        }
        return pixelColumnColors;
    }

    /**
     * Example with histMax 10: a count of 5 gives darkness 0.5, adjusted to 0.33 + 0.5 * 0.67 =
     * 0.665, alpha 169; counts of 10 or more give 255.
     */
    private void convertHistFromCountsToColors(int histWd, int histHt, int[] hist, int histMax, int[] pixelColumnColors) {
        final double histMaxAsDouble = histMax;
        for (int x = 0; x < histWd; x++) {
            for (int y = 0; y < histHt; y++) {
                final int i = x + histWd * y;
                final int rawCount = hist[i];
                final double darkness = (rawCount < histMax) ? (rawCount / histMaxAsDouble) : 1.0;
                // Zero stays zero, so untouched pixels are transparent instead of being lifted to
                // MIN_DARKNESS.
                final double adjustedDarkness = (darkness == 0.0) ? 0.0 : (MIN_DARKNESS + darkness * (1.0 - MIN_DARKNESS));
                int alpha = (int) (255.0 * adjustedDarkness);
                if (alpha < 0) alpha = 0;
                if (alpha > 255) alpha = 255;
                // Alpha goes in the top byte above the column's RGB, the ARGB layout setRGB
                // expects.
                hist[i] = pixelColumnColors[x] | (alpha << 24);
            }
        }
    }
}
