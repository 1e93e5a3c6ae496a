/*
 * One depth bar per reference position, tallying how many reads show each base there. Reads are
 * first counted as matching the reference; mismatches then move counts to the read's base and
 * deletions remove them. paint draws a single plain bar when the reference base dominates,
 * otherwise a stack colored by base.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class NgsBamDetailedDepthBin extends BAMDetailedDepthBin {
    /**
     * Fraction of reads agreeing with the reference at or above which the bin is drawn as a plain
     * bar; e.g. 17 of 20 (0.85) is plain, while 16 of 20 (0.8) is stacked.
     */
    private static final double RELATIVE_REF_BASE_COUNT_CUTOFF = 0.85;
    static final char[] COUNTED_BASES = {'A', 'C', 'G', 'T', 'N'};
    static final int N_BASES = COUNTED_BASES.length;
    /**
     * Same slot as 'N', so any byte other than A, C, G or T in either case is counted as N.
     */
    private final static int BASE_INDEX_UNDEFINED = N_BASES-1;

    private final int refBaseIndex;
    /**
     * Indexed like COUNTED_BASES; getBaseCounts hands out this same array, not a copy.
     */
    private final int[] baseCounts = new int[N_BASES];

    NgsBamDetailedDepthBin(double pixLeft, double pixRight, byte refBase) {
        super(pixLeft, pixRight);
        refBaseIndex = indexOfBase(refBase);
    }

    int[] getBaseCounts() {
        return baseCounts;
    }

    private double getRelativeRefBaseCount() {
        return ((double) baseCounts[refBaseIndex])/getTotal();
    }

    private double getRelativeBaseCount(int baseIndex) {
        return ((double) baseCounts[baseIndex])/getTotal();
    }

    @Override
    void addRead() {
        super.addRead();
        baseCounts[refBaseIndex]++;
    }

    void addMismatch(byte altBase) {
        baseCounts[refBaseIndex]--;
        baseCounts[indexOfBase(altBase)]++;
    }

    @Override
    void addDeletion() {
        super.addDeletion();
        baseCounts[refBaseIndex]--;
    }

    @Override
    <R> R accept(Visitor<R> visitor) {
        return visitor.visit(this);
    }

    @Override
    void paint(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, double yAxisMax) {
        // Depth relative to the axis maximum; it sets the bar height fraction when open and the
        // gray shade when closed.
        double relativeTotal = getTotal()/yAxisMax;
        if( getRelativeRefBaseCount() >= RELATIVE_REF_BASE_COUNT_CUTOFF ) {
            paintRef(g2, bpv, isOpen, relativeTotal);
        } else {
            paintAlt(g2, bpv, isOpen, relativeTotal);
        }
    }

    private void paintRef(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, double relativeTotal) {
        Rectangle2D.Double bar = new Rectangle2D.Double();
        double pixWidth = pixRight - pixLeft;
        // Open bars get side margins from calcXMargin and sit inside 5-pixel padding top and
        // bottom, which is why 10 is taken from the height; closed bars fill the whole cell.
        double xMargin = isOpen ? calcXMargin(pixWidth) : 0;
        bar.x = pixLeft + xMargin;
        bar.width = pixWidth - 2.0*xMargin;
        if( isOpen ) {
            double viewableHeight = bpv.viewHeight - 10;
            bar.y = bpv.viewYMin + 5.0 + (1.0-relativeTotal)*viewableHeight;
            bar.height = relativeTotal*viewableHeight;
        } else {
            bar.y = bpv.viewYMin;
            bar.height = bpv.viewHeight;
        }
        Color color;
        if( isOpen ) {
            color = Color.BLACK;
        } else {
            // Higher depth gives a darker gray. Color's float constructor needs a value from 0 to
            // 1, so relativeTotal is expected not to exceed 1.
            float gray = 1.0f - (float) relativeTotal;
            color = new Color(gray, gray, gray);
        }
        g2.setColor(color);
        g2.fill(bar);
    }

    private void paintAlt(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, double relativeTotal) {
        Rectangle2D.Double bar = new Rectangle2D.Double();
        double pixWidth = pixRight - pixLeft;
        double xMargin = isOpen ? calcXMargin(pixWidth) : 0;
        bar.x = pixLeft + xMargin;
        bar.width = pixWidth - 2.0*xMargin;
        double totalBinHeight = isOpen ? relativeTotal*(bpv.viewHeight - 10) : bpv.viewHeight;
        // Starts at the bottom edge and stacks each base's share upward in COUNTED_BASES order, so
        // the stack reaches totalBinHeight when the counts sum to the total.
        bar.y = bpv.viewYMax - (isOpen ? 5.0 : 0);
        for( int b = 0 ; b < N_BASES ; b++ ) {
            bar.height = getRelativeBaseCount(b)*totalBinHeight;
            bar.y -= bar.height;
            g2.setColor(SequenceTrackElement.getNucleotideColor(COUNTED_BASES[b]));
            g2.fill(bar);
        }
    }

    /**
     * Case-insensitive, so lowercase bases land in the same slots as uppercase ones.
     */
    private int indexOfBase(byte base) {
        int index;
        switch (base) {
            case 'A':
            case 'a':
                index = 0; // as per COUNTED_BASES
                break;
            case 'C':
            case 'c':
                index = 1;
                break;
            case 'G':
            case 'g':
                index = 2;
                break;
            case 'T':
            case 't':
                index = 3;
                break;
            default:
                index = BASE_INDEX_UNDEFINED;
                break;
        }
        return index;
    }
}
