/*
 * Paints the reads of a BAM file as thin filled bars, stacked in rows so that overlapping reads do
 * not cover each other. On screen, paint asks the read cache for the visible range without
 * blocking and hands it a ReadCacheListener. When that query ends, the listener works out the
 * stacking and stores the array in stackedBamSimpleReads. It then sizes the track to the stack
 * depth and forces a repaint. On that repaint the cache returns the same array, so paint can skip
 * stacking it again. Printing fetches the reads with a blocking call and always stacks them.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

//CHECKSTYLE.OFF: JavadocType - elements don't appear in public API
//CHECKSTYLE.OFF: JavadocMethod
abstract class BAMSimpleReadPainter<R extends BAMSimpleRead> extends BAMReadPainter {
    /**
     * Row geometry in pixels: each stack level takes READ_STRIDE rows, READ_HEIGHT of which are
     * filled, which leaves a 1-pixel gap. Every row is pushed down by READ_MARGIN, so level 3 is
     * drawn at y = 3*3+2 = 11 with height 2.
     */
    private static final int READ_MARGIN = 2;
    private static final int READ_HEIGHT = 2;
    private static final int READ_STRIDE = 3;

    // Reads whose stacking was already calculated when the asynchronous query finished.
    private BAMSimpleRead[] stackedBamSimpleReads = null;

    // ======================================================================

    BAMSimpleReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        super(track, trackElement);
    }

    // ======================================================================

    abstract BAMSimpleReadCache<R> getReadCache();

    // ======================================================================

    void drawRead(
        Graphics2D g2, View bpv, double chrom2pix,
        R read, Rectangle2D.Double rect
    ) {
        // Default drawing fills the whole rectangle in the read's own colour; chrom2pix and the
        // view are passed so an override can scale details by bases.
        g2.setColor(read.color);
        g2.fill(rect);
    }

    // ======================================================================

    private class ReadCacheListener implements CacheListener {
        /**
         * Keeps the view and reference index of the paint call that made this listener, so the
         * follow-up lookup asks for the same range.
         */
        private final View bpv;
        private final int refIndex;

        ReadCacheListener(View bpv, int refIndex) {
            this.bpv = bpv;
            this.refIndex = refIndex;
        }

        @Override
        public void onQueryFinished(boolean wasSuccessful) {
            Dimension preferredSize = null;

            if (wasSuccessful) {
                // Fetches the finished result again for the same range, passing null instead of a
                // listener from inside this callback.
                BAMSimpleRead[] bamSimpleReads
                    = getReadCache().getNonBlocking(refIndex, bpv.chromStart, bpv.chromEnd, null);

                if (bamSimpleReads != null) {
                    // The stacking is done here, once per finished query, and the array is
                    // remembered so paint can tell by identity that it is already stacked.
                    int stackDepth = BAMSimpleRead.calcStacking(bamSimpleReads);
                    stackedBamSimpleReads = bamSimpleReads;

                    // Height fits every level plus the margin and bar. For example, depth 10 gives
                    // 3*10 + 2 + 2 = 34 pixels; width is Integer.MAX_VALUE so only the height
                    // constrains layout.
                    int preferredHeight = READ_STRIDE * stackDepth + (READ_MARGIN + READ_HEIGHT);
                    preferredSize = new Dimension(Integer.MAX_VALUE, preferredHeight);
                }
            }

            // On failure, or when the cache still has no reads, preferredSize stays null when
            // handed to the track.
            track.setPreferredSize(preferredSize);
            track.hardRepaint();
        }
    }

    // ======================================================================

    @Override
    protected PaintInfo paint(Graphics2D g2, View bpv, boolean isOpen, boolean isPrinting) {
        final Timing timing = new Timing((Class<?>) null);
        
            // Ask cache for a suitable version of the reads
        final int refIndex = getReadCache().getBamFileChromIndex(bpv.chromIndex);
        if (refIndex == -1) {
                // BAM file has no data for chromosome
            drawMessage(g2, bpv, isOpen, "No BAM data for this chromosome.");
        } else {
            R[] bamSimpleReads;
            if (isPrinting) {
                    // Printing reads the BAM file synchronously
                bamSimpleReads = getReadCache().getBlocking(refIndex, bpv.chromStart, bpv.chromEnd);
            } else {
                // A new listener is made for every non-printing paint and is given to the cache
                // together with the request.
                ReadCacheListener listener = new ReadCacheListener(bpv, refIndex);
                bamSimpleReads = getReadCache().getNonBlocking(refIndex, bpv.chromStart, bpv.chromEnd, listener);
            }
    
            if (bamSimpleReads == null) {
                    // Cache was unable to return reads to us, e.g. due to BAM I/O problem
                String message = getReadCache().getMessage();
                if (message == null) {
                        // Shouldn't happen, but just in case we'll supply a message
                    message = "Unable to get reads from BAM file.";
                }
                drawMessage(g2, bpv, isOpen, message);
            } else {
                timing.show("BAMSimpleReadCache.get()");
        
                // Reference comparison: stacking is redone unless the cache returned the very
                // array the listener already stacked; printing always stacks its blocking result.
                if (isPrinting || bamSimpleReads != stackedBamSimpleReads) {
                    BAMSimpleRead.calcStacking(bamSimpleReads);
                    timing.show("Calculating read stacking");
                }
    
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
                g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        
                // Pixels per base. For example, a 1000-pixel view over 500 bases gives 2.0.
                double chrom2pix = (bpv.viewXMax - bpv.viewXMin) / (bpv.chromRight - bpv.chromLeft);
    
                int scrollOffsetY = isOpen ? trackElement.getTrackView().getScrollOffsetY() : 0;
                int trackHeight = track.getHeight();
                
                Rectangle2D.Double rect = new Rectangle2D.Double();
                for (R read : bamSimpleReads) {
                    // The bar starts one base before read.start, so a read from start to end
                    // covers end - start + 1 bases. For example, chromStart 100, read 101..110,
                    // chrom2pix 2 and viewXMin 0 give x = 0 and width 20, which is 10 bases.
                    rect.x      = chrom2pix * (read.start - bpv.chromStart - 1) + bpv.viewXMin;
                    rect.width  = chrom2pix * (read.end - bpv.chromStart) + bpv.viewXMin - rect.x;
                    // The bar's row comes from read.height, and its height works out to
                    // READ_HEIGHT. When the track is open, the scroll offset moves every row up.
                    rect.y      = READ_STRIDE * read.height + READ_MARGIN - scrollOffsetY;
                    rect.height = READ_STRIDE * read.height + READ_MARGIN + READ_HEIGHT - scrollOffsetY - rect.y;
        
                    // Only draw reads that are vertically visible
                    if (rect.y <= trackHeight && rect.y + rect.height >= 0) {
                        drawRead(g2, bpv, chrom2pix, read, rect);
                    }
                }
                timing.show("drawing");
            }
        }
        
        // Every path, including the message-only ones, returns the same empty paint info.
        return EMPTY_PAINT_INFO;
    }
}
//CHECKSTYLE.ON: JavadocType
//CHECKSTYLE.ON: JavadocMethod
