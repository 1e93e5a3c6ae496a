/*
 * Paints read depth for the visible region of one chromosome. paint sizes or zeroes the
 * per-nucleotide depth array, asks the read cache for reads in the visible interval, counts how
 * many reads cover each nucleotide, re-bins those counts into one bin per pixel, and passes the
 * bins and a computed warp to paintOpen or paintClosed. When printing, the cache is queried in
 * blocking mode; otherwise it is queried in non-blocking mode with a listener that notifies the
 * track to repaint. If the chromosome has no BAM data or no reads are available, a message is
 * drawn instead. rawNucDepths is kept between calls and reused when its length does not change.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Arrays;

/**
 * Paints the read depth computed from simple reads.
 */
abstract class BAMSimpleDepthPainter<R extends BAMSimpleRead> extends BAMDepthPainter {

    /**
     * One listener per painter, passed on every non-blocking cache request so the track is
     * repainted when a pending query finishes.
     */
    final HardRepaintCacheListener hardRepaintCacheListener;

    /** Read depth at each of the nucleotide positions in the display region.
     * The array is reallocated when the number of positions changes.
     * See {@link #countRawNucDepths(View, boolean)}.*/
    private int[] rawNucDepths = new int[0];

    /**
     * Constructs an instance of this class.
     * @param track the track to repaint when reads become available.
     */
    BAMSimpleDepthPainter(BAMFileTrack track) {
        super(1);
        this.hardRepaintCacheListener = new HardRepaintCacheListener(track);
    }

    abstract BAMSimpleReadCache<R> getReadCache();

    @Override
    BAMPainter.PaintInfo paint(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {
        Timing timing = new Timing((Class<?>) null);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        BAMPainter.PaintInfo paintInfo = EMPTY_PAINT_INFO;
        // Count the depth of overlapping reads at each base position we will display.
        int nRawNucDepths = bpv.chromEnd - bpv.chromStart + 1;
        // Both ends are included, so chromStart 100 and chromEnd 109 give 10 entries; an array of
        // the right length is zeroed instead of reallocated.
        if(rawNucDepths.length == nRawNucDepths) {
            Arrays.fill(rawNucDepths, 0);
        } else {
            rawNucDepths = new int[nRawNucDepths];
        }
        // A null result means the depths were counted; a non-null result is the text to draw in
        // place of the depth plot.
        String errorMessage = countRawNucDepths(bpv, isPrinting);
        if(errorMessage != null) {
            drawMessage(g2, bpv, isOpen, errorMessage);
        } else {
            timing.show("BAMSimpleReadCache.get()");
            BAMDepthPainter.PixelDepthBin[] pixelDepthBins =
                    rebinRawNucDepthsToPixBins(bpv.viewWidth, bpv.chromStart, bpv.chromLeft, bpv.chromRight);
            timing.show("calcPixelDepths");
            BAMDepthWarp depthWarp = BAMDepthWarp.calcWarp(pixelDepthBins, BAMDepthWarp.Type.DYNAMIC_SIGMOID);
            timing.show("calcMiddle");
            // The open state uses paintOpen and the closed state uses paintClosed, with the same
            // bins and warp.
            if(isOpen) {
                paintInfo = paintOpen(pixelDepthBins, g2, bpv, depthWarp);
            } else {
                paintInfo = paintClosed(pixelDepthBins, g2, bpv, depthWarp);
            }
            timing.show("paint");
        }
        // After an error message this is still EMPTY_PAINT_INFO, so there are no y-axis labels and
        // no tool tip.
        return paintInfo;
    }

    private String countRawNucDepths(BAMPainter.View bpv, boolean isPrinting) {
        String errorMessage = null;
        BAMSimpleReadCache<R> readCache = getReadCache();
        // A value of -1 means the BAM file has no reference for this chromosome.
        int refIndex = readCache.getBamFileChromIndex(bpv.chromIndex);
        if(refIndex == -1) {
            errorMessage = "No BAM data for this chromosome.";
        } else {
            R[] bamSimpleReads;
            // Printing waits for the reads. On screen, null is returned while a background query
            // runs, and the listener triggers a later repaint.
            if(isPrinting) {
                bamSimpleReads = readCache.getBlocking(refIndex, bpv.chromStart, bpv.chromEnd);
            } else {
                bamSimpleReads = readCache.getNonBlocking(refIndex, bpv.chromStart, bpv.chromEnd, hardRepaintCacheListener);
            }
            // Uses the cache's own message if it has one, and a generic text otherwise.
            if(bamSimpleReads == null) {
                errorMessage = readCache.getMessage();
                if(errorMessage == null) {
                    errorMessage = "Unable to get reads from BAM file.";
                }
            } else {
                countRawNucDepths(bamSimpleReads, bpv.chromStart, bpv.chromEnd);
            }
        }
        return errorMessage;
    }

    /**
     * The array is resized or zeroed again here, so it always matches the interval being counted.
     */
    private void countRawNucDepths(BAMSimpleRead[] bamSimpleReads, int chromStart, int chromEnd) {
        int nRawNucDepths = chromEnd - chromStart + 1;
        if(rawNucDepths.length == nRawNucDepths) {
            Arrays.fill(rawNucDepths, 0);
        } else {
            rawNucDepths = new int[nRawNucDepths];
        }
        for(BAMSimpleRead bamSimpleRead: bamSimpleReads) {
            // Each read is clipped to the window, with inclusive ends. For example, with
            // chromStart 100 and chromEnd 109, a read from 95 to 102 increments indices 0 to 2. A
            // read from 120 to 130 gives indexMin 20 and indexMax 9, so nothing is counted.
            int indexMin = Math.max(0, bamSimpleRead.start - chromStart);
            int indexMax = Math.min(nRawNucDepths - 1, bamSimpleRead.end - chromStart);
            for(int index = indexMin; index <= indexMax; index++) {
                rawNucDepths[index]++;
            }
        }
    }

    /**
     * Bins that no covered nucleotide reaches stay null in the returned array.
     */
    private BAMDepthPainter.PixelDepthBin[] rebinRawNucDepthsToPixBins(
            int nPixels,
            int chromStart,
            double chromLeft,
            double chromRight) {

        double chromDif = chromRight - chromLeft;
        // These exceptions propagate out of paint uncaught.
        if(chromDif <= 0) throw new IllegalArgumentException(
                "bad zoom: start >= end (" + chromLeft + " >= " + chromRight + ")");
        if(nPixels <= 0) throw new IllegalArgumentException("bad n-pixels (" + nPixels + ")");

        // For example, chromLeft 100.0, chromRight 110.0 and 5 pixels give 2 nucleotides per
        // pixel.
        double nucleotidesPerPixel = chromDif / nPixels;
        BAMDepthPainter.PixelDepthBin[] depthBins = new BAMDepthPainter.PixelDepthBin[nPixels];
        for(int nucIndex = 0; nucIndex < rawNucDepths.length; nucIndex++) {
            int nucDepth = rawNucDepths[nucIndex];
            if(nucDepth > 0) {
                // The depth is scaled by nucleotides per pixel. With 2 nucleotides per pixel, a
                // depth of 3 stores 6.0. Each nucleotide spans half a unit on either side of its
                // position.
                double pixDepth = nucleotidesPerPixel * nucDepth;
                double nucPos = chromStart + nucIndex;
                double nucLeft = nucPos - 0.5;
                double nucRight = nucPos + 0.5;
                // With chromStart 100, chromLeft 100.0 and 2 nucleotides per pixel, nucleotide 100
                // spans 99.5 to 100.5. That gives floor(-0.25) = -1, clamped to 0, and ceil(0.25)
                // = 1, so it touches bins 0 and 1. The ceil can reach one bin past the right edge,
                // which is why the last bin is clamped too.
                int firstBin = (int)Math.floor((  nucLeft - chromLeft) / nucleotidesPerPixel);
                if(firstBin < 0) firstBin = 0;
                int lastBin = (int)Math.ceil((nucRight - chromLeft) / nucleotidesPerPixel);
                if(lastBin >= depthBins.length) lastBin = depthBins.length - 1;
                for(int bin = firstBin; bin <= lastBin; bin++) {
                    BAMDepthPainter.PixelDepthBin depthBin = depthBins[bin];
                    if(depthBin == null) {
                        depthBin = new BAMDepthPainter.PixelDepthBin(0.0, nucleotidesPerPixel);
                        depthBins[bin] = depthBin;
                    }
                    // Each bin keeps the largest scaled depth of the nucleotides touching it, not
                    // their sum.
                    if(depthBin.mappedNucs < pixDepth) depthBin.mappedNucs = pixDepth;
                }
            }
        }
        return depthBins;
    }
}
