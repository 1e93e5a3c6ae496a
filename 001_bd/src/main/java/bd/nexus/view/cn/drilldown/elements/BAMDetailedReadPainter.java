/*
 * Paints aligned reads as stacked, strand-arrowed shapes and builds a tooltip lookup that uses the
 * same geometry. A subclass supplies either a message or an array of reads through
 * getReadsWithMessage, plus a drawReads implementation. paint draws the message if there is one;
 * otherwise it stacks the reads, builds a ReadSize from the view's pixels-per-nucleotide and
 * scroll offset, and hands drawing to the subclass. When a cache query finishes, ReadCacheListener
 * stacks the loaded reads, remembers that array so paint can skip restacking it, and resizes the
 * track to the stack depth. The shape helpers place each read by its stack row (read.height), its
 * start and end, and the view's chromLeft and viewXMin.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.Timing;
import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;
import bd.uiutil.DefaultFont;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.Fun;

/**
 *
 * @param <R> is the type of BAMDetailedRead painted.
 */
abstract class BAMDetailedReadPainter<R extends BAMDetailedRead> extends BAMReadPainter {

    // MIN_FONT_HEIGHT is the smallest font height at which the read font is set
    // on the graphics context.
    //
    static final double MIN_FONT_HEIGHT = 6.0;

    static final char BASE_QUALITY_THRESHOLD = '\n';

    static final double BLOCK_MARGIN = 1.0;

    /**
     * The insertion triangle's base sits this fraction of readHeight below the start of the next
     * row's stride. With readHeight 12 (margin 1.8) the base lands 2.4 px down, which is 0.6 px
     * into the next row's read body.
     */
    private static final double INSERTION_EXCURSION = 0.2;  // ratio to ReadHeight
    private static final double INSERTION_WIDTH = 1.0;  // nucleotides

    /**
     * Deletion connectors are inset by this fraction of readHeight at both top and bottom, so they
     * cover the middle 60% of the row.
     */
    private static final double DELETION_INDENT = 0.2;  // ratio to ReadHeight

    /**
     * These are the two ends of the deletion gradient: fully transparent black and fully opaque
     * black.
     */
    private static final Color OPAQUE_DELETION_COLOR = new Color(0.0f, 0.0f, 0.0f, 1.0f);
    private static final Color TRANSPARENT_DELETION_COLOR = new Color(0.0f, 0.0f, 0.0f, 0.0f);
    private static final Color OPAQUE_INSERTION_COLOR = new Color(0.5f, 0.0f, 0.5f, 1.0f);

    /**
     * Holds the reads array most recently stacked by ReadCacheListener, or null before the first
     * successful query. paint compares against it by reference to decide whether stacking can be
     * skipped.
     */
    private R[] stackedBamDetailedReads = null;

    BAMDetailedReadPainter(BAMFileTrack track, BAMFileElement trackElement) {
        super(track, trackElement);
    }

    /**
     * Carries either a message to show in place of the reads or the reads to paint. paint checks
     * the message first, so a non-null message wins even when reads are present.
     */
    final class ReadsWithMessage {

        private final String message;
        private final R[] bamDetailedReads;

        public ReadsWithMessage(String message, R[] bamDetailedReads) {
            this.message = message;
            this.bamDetailedReads = bamDetailedReads;
        }

        public String getMessage() {
            return this.message;
        }

        public R[] getBamDetailedReads() {
            return this.bamDetailedReads;
        }

        @Override
        public boolean equals(Object o) {

            if (o == this) {
                return true;
            }

            // The wildcard test accepts a ReadsWithMessage belonging to any painter instance, not
            // only this one.
            if (!(o instanceof BAMDetailedReadPainter<?>.ReadsWithMessage)) {
                return false;
            }
            final ReadsWithMessage other = (ReadsWithMessage) o;

            final Object this$message = this.getMessage();
            final Object other$message = other.getMessage();

            // Two null messages count as equal; otherwise String equality decides.
            if (this$message == null ? other$message != null : !this$message.equals(other$message)) {
                return false;
            }

            // deepEquals compares the arrays element by element rather than by identity.
            if (!Arrays.deepEquals(this.getBamDetailedReads(), other.getBamDetailedReads())) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals: a null message contributes 43, and the reads contribute
            // their deepHashCode.
            final int PRIME = 59;
            int result = 1;

            final Object $message = this.getMessage();
            result = result * PRIME + ($message == null ? 43 : $message.hashCode());

            result = result * PRIME + java.util.Arrays.deepHashCode(this.getBamDetailedReads());

            return result;
        }

        @Override
        public String toString() {
            return "BAMDetailedReadPainter.ReadsWithMessage(message=" + this.getMessage() + ", bamDetailedReads=" + java.util.Arrays.deepToString(this.getBamDetailedReads()) + ")";
        }
    }

    /**
     * paint dereferences the result without a null check, so implementations must return an
     * object.
     */
    abstract BAMDetailedReadPainter<R>.ReadsWithMessage getReadsWithMessage(BAMPainter.View bpv, boolean isPrinting);

    /**
     * ReadCacheListener treats a null result as "no reads" and leaves the preferred size null.
     */
    abstract R[] getReadsNonBlocking(BAMPainter.View bpv, int refIndex);

    abstract void drawReads(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, R[] bamDetailedReads, int trackHeight);

    /**
     * Bound to one view and reference index, so the reads fetched on completion match the query
     * that was issued.
     */
    class ReadCacheListener implements CacheListener {

        private final BAMPainter.View bpv;
        private final int refIndex;

        ReadCacheListener(BAMPainter.View bpv, int refIndex) {
            this.bpv = bpv;
            this.refIndex = refIndex;
        }

        @Override
        public void onQueryFinished(boolean wasSuccessful) {
            // Stack the freshly loaded reads and size the track to fit the stack depth
            Dimension preferredSize = null;
            // On failure, or when no reads are available, preferredSize stays null and is still
            // passed to the track before the repaint.
            if (wasSuccessful) {
                R[] bamDetailedReads = BAMDetailedReadPainter.this.getReadsNonBlocking(bpv, refIndex);
                if (bamDetailedReads != null) {
                    // The returned stack depth is the number of rows the reads occupy, and it sets
                    // the track height.
                    final int stackDepth = BAMSimpleRead.calcStacking(bamDetailedReads);
                    BAMDetailedReadPainter.this.stackedBamDetailedReads = bamDetailedReads;
                    StackReadSize rs = new StackReadSize(bpv.pixPerNuc);
                    // Example: pixPerNuc 4 gives readHeight 6, margin 0.9 and stride 6.9. A depth
                    // of 10 then gives 0.9 + 69 = 69.9, which rounds to 70 px.
                    final int preferredHeight = (int) Math.round(rs.calcImageHeight(stackDepth));
                    // The width is Integer.MAX_VALUE so that only the height constrains the track.
                    preferredSize = new Dimension(Integer.MAX_VALUE, preferredHeight);
                }
            }
            BAMDetailedReadPainter.this.track.setPreferredSize(preferredSize);
            BAMDetailedReadPainter.this.track.hardRepaint();
        }
    }

    @Override
    protected BAMPainter.PaintInfo paint(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, boolean isPrinting) {

        BAMPainter.PaintInfo pi = EMPTY_PAINT_INFO;
        final BAMDetailedReadPainter<R>.ReadsWithMessage readsWithMessage = getReadsWithMessage(bpv, isPrinting);
        final String message = readsWithMessage.getMessage();
        // With a message, pi stays EMPTY_PAINT_INFO, so no read tooltip is offered.
        if (message != null) {
            drawMessage(g2, bpv, isOpen, message);

        } else {
            final Timing timing = new Timing((Class<?>) null);
            timing.show("BAMDetailedReadCache.get()");
            final R[] bamDetailedReads = readsWithMessage.getBamDetailedReads();

            // Restack unless these reads were already stacked by the cache listener
            if (isPrinting || bamDetailedReads != this.stackedBamDetailedReads) {
                BAMSimpleRead.calcStacking(bamDetailedReads);
                timing.show("Calculating read stacking");
            }

            // The vertical scroll offset applies only when the element is open; closed tracks draw
            // from offset 0.
            final int scrollOffsetY = isOpen ? trackElement.getTrackView().getScrollOffsetY() : 0;
            final int trackHeight = this.track.getHeight();
            ReadSize rs = new ReadSize(bpv.pixPerNuc, scrollOffsetY, g2);
            drawReads(g2, bpv, rs, bamDetailedReads, trackHeight);
            // The tooltip function captures the same ReadSize and reads used for drawing, so hit
            // testing matches the painted positions. The y-axis labels carry over from
            // EMPTY_PAINT_INFO.
            pi = new BAMPainter.PaintInfo(pi.yAxisLabels,
                    new ReadTooltipFunction(bpv, rs, bamDetailedReads));

            timing.show("drawing");
        }
        return pi;
    }

    /**
     * Holds the row geometry that depends only on pixPerNuc. The cache listener uses it where no
     * Graphics2D is available.
     */
    static class StackReadSize {

        private static final double MIN_HEIGHT = 5.0;  // pixels
        private static final double MAX_HEIGHT = 12.0;  // pixels
        private static final double ASPECT = 1.5;  // ratio of length to height
        private static final double MARGIN = 0.15;  // fraction of ReadHeight

        final double readHeight;
        final double readMargin;
        final double readStride;

        StackReadSize(double pixPerNuc) {
            // calculate the pixel-widths for the track shapes
            this.readHeight = Math.max(MIN_HEIGHT, Math.min(ASPECT * pixPerNuc, MAX_HEIGHT));
            this.readMargin = MARGIN * readHeight;
            this.readStride = readHeight + readMargin;
        }

        /**
         * Returns the pixel height required for a given stack height
         * @param stackHeight number of stacked read rows
         * @return the height in pixels
         */
        double calcImageHeight(final int stackHeight) {
            // Row k spans readMargin + k*readStride for readHeight pixels, so the total is a
            // leading margin plus each row's height and its trailing margin.
            return readMargin + stackHeight * readStride;
        }
    }

    // ReadHeight and associated constants are calculated based on the
    // pixels-per-nucleotide of the view.
    static class ReadSize extends StackReadSize {

        /**
         * The arrow length is half a nucleotide's width, but never less than 4 px.
         */
        private static final double ARROW_EXTENT = 0.5;  // ratio to pixels-per-nucleotide
        private static final double MIN_ARROW_EXTENT = 4.0;  // pixels
        private static final double FONT_HEIGHT = 0.8;  // ratio to ReadHeight
        private static final double BOLD_THRESHOLD = 6.0;  // pixels-high font

        final double arrowExtent;
        final double fontHeight;
        final int scrollOffsetY;
        final Font font;
        final FontMetrics fontMetrics;

        ReadSize(double pixPerNuc, int scrollOffsetY, Graphics2D g2) {

            // Call super-constructor to calculate the pixel-widths for the track shapes
            super(pixPerNuc);

            // With readHeight 12 the font height is 9.6, which is bold. With readHeight 6 it is
            // 4.8, which is plain and below MIN_FONT_HEIGHT, so configureGraphics does not set it.
            this.fontHeight = FONT_HEIGHT * this.readHeight;

            // Example: pixPerNuc 4 gives 2.0, which is raised to the 4.0 px minimum.
            this.arrowExtent = Math.max(ARROW_EXTENT * pixPerNuc, MIN_ARROW_EXTENT);
            this.scrollOffsetY = scrollOffsetY;
            final int fontStyle = this.fontHeight < BOLD_THRESHOLD ? Font.PLAIN : Font.BOLD;
            this.font = new DefaultFont(fontStyle, (int) Math.round(this.fontHeight));

            // The metrics are measured against the graphics context being painted, so they reflect
            // its rendering settings.
            this.fontMetrics = g2.getFontMetrics(this.font);
        }
    }

    /**
     * Turns on quality rendering and antialiasing hints. It sets the read font only when it is
     * tall enough; otherwise g2 keeps its current font.
     */
    void configureGraphics(Graphics2D g2, ReadSize rs) {
        // set rendering hints
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
                RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        // set font
        if (rs.fontHeight >= MIN_FONT_HEIGHT) {
            g2.setFont(rs.font);
        }
    }

    boolean isReadVisible(ReadSize rs, int trackHeight, BAMDetailedRead read) {
        // A read counts as visible when its row overlaps 0..trackHeight after scrolling. The
        // bounds are inclusive, so a row touching either edge counts.
        final double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
        final double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;
        return yMin <= trackHeight && yMax >= 0.0;
    }

    void drawWholeReadShape(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, BAMDetailedRead read) {

        // Each base is centred on its position, so the span runs from start-0.5 to end+0.5. For
        // example, start = end = 100 with chromLeft 100, pixPerNuc 4 and viewXMin 0 gives x from
        // -2 to 2.
        final double xMin = bpv.pixPerNuc * (read.start - 0.5 - bpv.chromLeft) + bpv.viewXMin;
        final double xMax = bpv.pixPerNuc * (read.end + 0.5 - bpv.chromLeft) + bpv.viewXMin;
        final double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
        final double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;

        Path2D.Double path = new Path2D.Double();

        // Negative-strand reads end in a point extending arrowExtent left of xMin, and
        // positive-strand reads in one right of xMax. The tip sits at the row's vertical middle.
        if (read.isOnNegativeStrand()) {
            path.moveTo(xMax, yMax);
            path.lineTo(xMin, yMax);
            path.lineTo(xMin - rs.arrowExtent, (yMin + yMax) / 2.0);
            path.lineTo(xMin, yMin);
            path.lineTo(xMax, yMin);

        } else {
            path.moveTo(xMin, yMin);
            path.lineTo(xMax, yMin);
            path.lineTo(xMax + rs.arrowExtent, (yMin + yMax) / 2.0);
            path.lineTo(xMax, yMax);
            path.lineTo(xMin, yMax);
        }
        path.closePath();

        Area subtractedArea = new Area(path);

        // The erase block spans the read's full row height; only its x and width change per
        // deletion.
        Rectangle2D.Double eraseBlock = new Rectangle2D.Double(0.0, rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY, 1.0, rs.readHeight);
        for (BAMDetailedRead.Deletion deletion : read.getDeletions()) {
            // erase regions corresponding to deletions
            eraseBlock.x = bpv.pixPerNuc * (deletion.start - bpv.chromLeft - 0.5) + bpv.viewXMin;
            // A deletion covers start..end inclusive, so it is end-start+1 bases wide, with its
            // left edge at start-0.5 to match the read's coordinates.
            eraseBlock.width = bpv.pixPerNuc * (deletion.end - deletion.start + 1);
            // Subtracting from the Area leaves real gaps in the filled shape where deleted bases
            // are, and drawDeletions can paint connectors into those gaps.
            subtractedArea.subtract(new Area(eraseBlock));
        }
        g2.setColor(read.color);
        g2.fill(subtractedArea);
    }

    void drawDeletions(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, BAMDetailedRead read) {

        // The connector sits inset by DELETION_INDENT inside the read's row; x and width are set
        // per deletion in the loop.
        Rectangle2D.Double connectBlock = new Rectangle2D.Double(0.0, rs.readStride * read.height + rs.readMargin + DELETION_INDENT * rs.readHeight - rs.scrollOffsetY, 1.0, (1.0 - 2 * DELETION_INDENT) * rs.readHeight);
        // Fraction represents each value as a proportion from 0 to 1. The first value is zero and the last is 1.
        float[] fractions = {
            0.0f, 1.0f
        };
        Color[] colors = {
            TRANSPARENT_DELETION_COLOR, OPAQUE_DELETION_COLOR
        };
        // The gradient runs from the block's top to its middle. REFLECT mirrors it past the
        // middle, so the connector is transparent at both edges and opaque at the centre.
        MultipleGradientPaint.CycleMethod cycle = MultipleGradientPaint.CycleMethod.REFLECT;
        // gradient from transparent at the block edges to opaque in its middle
        float yMin = (float) connectBlock.y;
        float yMid = (float) (connectBlock.y + connectBlock.height / 2.0);
        LinearGradientPaint lgp = new LinearGradientPaint(0.0f, yMin, 0.0f, yMid, fractions, colors, cycle);

        for (BAMDetailedRead.Deletion deletion : read.getDeletions()) {

            // connect regions corresponding to deletions
            connectBlock.x = bpv.pixPerNuc * (deletion.start - bpv.chromLeft - 0.5) + bpv.viewXMin;
            connectBlock.width = bpv.pixPerNuc * (deletion.end - deletion.start + 1.0);

            g2.setPaint(lgp);
            g2.fill(connectBlock);
        }
    }

    void drawInsertions(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, BAMDetailedRead read) {

        // The triangle's apex starts at the top of the read's body.
        final double yMin = rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY;
        // connect insertions at one read-stride's distance to the next row
        final double yMax = rs.readStride * (read.height + 1) + INSERTION_EXCURSION * rs.readHeight - rs.scrollOffsetY;

        for (BAMDetailedRead.Insertion insertion : read.getInsertions()) {
            // mark regions corresponding to insertions
            final double nucMid = (insertion.leftNeighbor + insertion.rightNeighbor) / 2.0;
            final double xMid = bpv.pixPerNuc * (nucMid - bpv.chromLeft) + bpv.viewXMin;
            final double xDif = bpv.pixPerNuc * INSERTION_WIDTH;
            final double xMin = xMid - xDif / 2.0;
            final double xMax = xMid + xDif / 2.0;

            Path2D.Double path = new Path2D.Double();
            // The triangle points up to the insertion point on the read's top edge, with its base
            // below at yMax.
            path.moveTo(xMid, yMin);
            path.lineTo(xMax, yMax);
            path.lineTo(xMin, yMax);
            path.closePath();

            g2.setColor(OPAQUE_INSERTION_COLOR);
            g2.fill(path);
        }
    }

    /**
     * Maps a mouse event to HTML tooltip text for the read under the pointer, using the geometry
     * captured at paint time.
     */
    static class ReadTooltipFunction implements Fun<ContinuousMouseEvent, String> {

        private final BAMPainter.View bpv;
        private final ReadSize rs;
        private final BAMDetailedRead[] reads;

        ReadTooltipFunction(BAMPainter.View bpv, ReadSize rs, BAMDetailedRead[] reads) {
            this.bpv = bpv;
            this.rs = rs;
            this.reads = reads;
        }

        @Override
        public String eval(ContinuousMouseEvent val) {

            // Find the last read that contains the mouse
            BAMDetailedRead found = null;
            // The loop never breaks, so when boxes overlap the later read in the array wins. The
            // box excludes the strand arrow tip.
            for (BAMDetailedRead read : reads) {
                final double xMin = bpv.pixPerNuc * (read.start - 0.5 - bpv.chromLeft) + bpv.viewXMin;
                final double xMax = bpv.pixPerNuc * (read.end + 0.5 - bpv.chromLeft) + bpv.viewXMin;
                final double yMin = read.height * rs.readStride + rs.readMargin - rs.scrollOffsetY;
                final double yMax = read.height * rs.readStride + rs.readMargin + rs.readHeight - rs.scrollOffsetY;
                if (val.screenX() >= xMin && val.screenX() <= xMax
                        && val.screenY() >= yMin && val.screenY() <= yMax) {
                    found = read;
                }
            }
            if (found != null) {
                // The event's X value, rounded, is used as the base position for the quality
                // lookup; the hit test uses screen coordinates instead.
                return getToolTipText(found, Math.round(val.getX()));
            } else {
                return null;
            }
        }

        private String getToolTipText(BAMDetailedRead read, long baseX) {
            StringBuilder builder = new StringBuilder();
            BAMDetailedRead.ReadQuality readQuality = read.getQuality();
            // A read without quality data yields an empty string rather than null.
            if (readQuality != null) {
                builder.append("<html>");
                builder.append("Read Name: ");
                builder.append(readQuality.readName);
                builder.append("<br>");
                builder.append("Cigar: ");
                builder.append(readQuality.cigarString);
                builder.append("<br>");
                builder.append("Mapping Quality: ");
                builder.append(readQuality.mapQuality);
                builder.append("<br>");
                builder.append("Base Quality: ");
                // The index is relative to read.start, so start 1000 and baseX 1003 give index 3.
                // Positions outside the quality array show "Error", and negative quality bytes
                // show "-".
                final long indexL = baseX - read.start;
                final int index = (int) indexL;
                if (0 <= index && index < readQuality.baseQuality.length) {
                    final byte q = readQuality.baseQuality[index];
                    if (q >= 0) {
                        builder.append(q);
                    } else {
                        builder.append('-');
                    }
                } else {
                    builder.append("Error");
                }
                builder.append("</html>");
            }
            return builder.toString();
        }
    }
}
