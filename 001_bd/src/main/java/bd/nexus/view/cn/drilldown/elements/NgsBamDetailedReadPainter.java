/*
 * Draws individual short reads with their mismatches, deletions and insertions. Reads come from
 * the detailed read cache and are compared with reference bases from the sequence cache;
 * getReadsWithMessage yields either reads or a message explaining why there are none. Each visible
 * read is painted whole first, then its differences on top. Mismatches appear as letters when the
 * font is large enough and as colored blocks otherwise.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class NgsBamDetailedReadPainter extends BAMDetailedReadPainter<NgsBamDetailedRead> {
    private final SequenceTrackCache referenceSequenceCache;
    private final NgsBamDetailedReadCache bamDetailedReadCache;

    NgsBamDetailedReadPainter(BAMFileTrack track, BAMFileElement trackElement, SequenceTrackCache referenceSequenceCache,
                              NgsBamDetailedReadCache bamDetailedReadCache) {
        super(track, trackElement);
        this.referenceSequenceCache = referenceSequenceCache;
        this.bamDetailedReadCache = bamDetailedReadCache;
    }

    boolean isLocalBamFileSelecting() {
        return bamDetailedReadCache.isLocalBamFileSelecting(hardRepaintCacheListener);
    }

    boolean isLocalBamFileAvailable() {
        return bamDetailedReadCache.isLocalBamFileAvailable();
    }

    @Override
    NgsBamDetailedRead[] getReadsNonBlocking(BAMPainter.View bpv, int refIndex) {
        // Passes null listeners to both caches, unlike getReadsWithMessage. Returns null when no
        // reference bases are in hand.
        NgsBamDetailedRead[] bamDetailedReads;
        byte[] refSubSeq = referenceSequenceCache.getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd,
                null);
        if (refSubSeq.length == 0) {
            bamDetailedReads = null;
        } else {
            bamDetailedReads = bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart, refSubSeq, null);
        }
        return bamDetailedReads;
    }

    @Override
    ReadsWithMessage getReadsWithMessage(BAMPainter.View bpv, boolean isPrinting) {
        String message = null;
        NgsBamDetailedRead[] bamDetailedReads = null;
        int refIndex = bamDetailedReadCache.getBamFileChromIndex(bpv.chromIndex);
        // On return exactly one of message and reads is non-null; -1 means the BAM file lacks this
        // chromosome.
        if (refIndex == -1) {
            message = "No BAM data for this chromosome.";
        } else {
            byte[] refSubSeq = isPrinting ?
                    referenceSequenceCache.getBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd) :
                    referenceSequenceCache.getNonBlocking(bpv.chromIndex, bpv.chromStart, bpv.chromEnd,
                            hardRepaintCacheListener);
            if (refSubSeq.length == 0) {
                message = referenceSequenceCache.getMessage();
                if (message == null) {
                    message = "Unable to get reference sequence from server";
                }
            } else {
                if (isPrinting) {
                    bamDetailedReads = bamDetailedReadCache.getBlocking(refIndex, bpv.chromStart, refSubSeq);
                } else {
                    // On screen the read cache gets a ReadCacheListener bound to this view and
                    // reference index, not the hardRepaintCacheListener used for the reference
                    // sequence.
                    ReadCacheListener listener = new ReadCacheListener(bpv, refIndex);
                    bamDetailedReads = bamDetailedReadCache.getNonBlocking(refIndex, bpv.chromStart, refSubSeq,
                            listener);
                }
                if (bamDetailedReads == null) {
                    message = bamDetailedReadCache.getMessage();
                    if (message == null) {
                        message = "Unable to get reads from BAM file.";
                    }
                }
            }
        }
        return new ReadsWithMessage(message, bamDetailedReads);
    }

    @Override
    void drawReads(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, NgsBamDetailedRead[] bamDetailedReads, int trackHeight) {
        configureGraphics(g2, rs);
        for(NgsBamDetailedRead read : bamDetailedReads) {
            if( isReadVisible(rs, trackHeight, read) ) {
                // Whole read is drawn first so it falls to bottom layer. This way, mismatches, deletions, insertions,
                // etc. appear at top of stack.
                drawWholeReadShape(g2, bpv, rs, read);
                // Letters need a font at least 6 pixels high and its metrics; otherwise mismatches
                // fall back to blocks.
                if( rs.fontHeight >= 6 && rs.fontMetrics != null ) {
                    drawMismatchesAsLetters(g2, bpv, rs, read);
                } else {
                    drawMismatchesAsBlocks(g2, bpv, rs, read);
                }
                // Deletions and insertions come after mismatches so they are drawn on top of them.
                drawDeletions(g2, bpv, rs, read);
                drawInsertions(g2, bpv, rs, read);
            }
        }
    }

    /**
     * A mismatch is painted as solid rectangle.
     */
    private void drawMismatchesAsBlocks(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, NgsBamDetailedRead read) {
        double x = 0;
        // The read's row comes from read.height times the row stride, shifted by the scroll
        // offset. The block is inset 1 pixel top and bottom and is 1 pixel narrower than a
        // nucleotide, so neighbouring mismatches stay apart.
        double y = rs.readStride * read.height + rs.readMargin - rs.scrollOffsetY + 1;
        double wd = bpv.pixPerNuc - 1.0;
        double ht = rs.readHeight - 2.0;
        Rectangle2D.Double block = new Rectangle2D.Double(x, y, wd, ht);
        for( NgsBamDetailedRead.Mismatch mismatch : read.getMismatches() ) {
            // Left edge of the mismatch's nucleotide cell plus half a pixel; e.g. pixPerNuc 5,
            // chromLeft 1000, viewXMin 20 and position 1002 give x 30.5.
            block.x = bpv.pixPerNuc *(mismatch.position - bpv.chromLeft) + bpv.viewXMin + 0.5;
            char base = (char) mismatch.base;
            // Bases with quality below 10 are looked up in lowercase when choosing the color.
            if( mismatch.quality < 10 ) {
                base = Character.toLowerCase(base);
            }
            Color color = SequenceTrackElement.getNucleotideColor(base);
            g2.setColor(color);
            g2.fill(block);
        }
    }

    /**
     * A mismatch is painted as centered letter.
     */
    private void drawMismatchesAsLetters(Graphics2D g2, BAMPainter.View bpv, ReadSize rs, NgsBamDetailedRead read) {
        // Vertical center of the read's row, used to center each letter.
        double yCen = rs.readStride * read.height + rs.readMargin + rs.readHeight/2.0 - rs.scrollOffsetY;

        for( NgsBamDetailedRead.Mismatch mismatch : read.getMismatches() ) {
            char nucChar = (char) mismatch.base;
            // Only the color lookup uses the lowercase form for low quality; the letter itself is
            // drawn as stored.
            char maskedNuc = mismatch.quality < 10 ? Character.toLowerCase(nucChar) : nucChar;
            Color color = SequenceTrackElement.getNucleotideColor(maskedNuc);
            String nucString = Character.toString(nucChar);
            Rectangle2D nucBounds = rs.fontMetrics.getStringBounds(nucString, g2);
            double msgX = nucBounds.getX();
            double msgY = nucBounds.getY();
            double msgWidth = nucBounds.getWidth();
            double msgHeight = nucBounds.getHeight();
            // Centers the glyph in the nucleotide cell by removing the bounds' x offset and half
            // its width.
            double x = bpv.pixPerNuc *(mismatch.position - bpv.chromLeft) + bpv.viewXMin + bpv.pixPerNuc/2.0 - msgX - msgWidth/2;
            // getStringBounds is measured from the baseline, so subtracting its y, which is
            // usually negative, moves the baseline down far enough to center the glyph on yCen.
            double y = yCen - msgHeight/2 - msgY;
            g2.setColor(color);
            g2.drawString(nucString, (float) x, (float) y);
        }
    }
}
