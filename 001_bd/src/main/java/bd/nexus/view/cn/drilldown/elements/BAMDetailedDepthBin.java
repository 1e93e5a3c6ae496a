/*
 * Counts coverage, deletions and insertions over one horizontal pixel span of the detailed depth
 * track. Subclasses paint the bar, and the Visitor lets callers branch on the NGS or OGM subclass.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Graphics2D;

abstract class BAMDetailedDepthBin
{
    private static final double BAR_X_MARGIN_SCALE = 0.1;
    private static final double BAR_X_MARGIN_MIN   = 0.2;
    private static final double BAR_X_MARGIN_MAX   = 0.5;

    final double pixLeft;
    final double pixRight;

    private int nDeletions  = 0;
    private int nInsertions = 0;
    private int total       = 0;

    BAMDetailedDepthBin( final double pixLeft,
                         final double pixRight )
    {
        this.pixLeft  = pixLeft;
        this.pixRight = pixRight;
    }

    double getPixLeft()  { return pixLeft; }
    double getPixRight() { return pixRight; }
    int getNDeletions() { return nDeletions; }
    int getNInsertions() { return nInsertions; }
    int getTotal() { return total; }

    void addRead()      { total++; }
    /**
     * Takes back a read count, because addReadsToBins adds each read over its whole range
     * including its deletions, so deleted positions are not counted as covered.
     */
    void addDeletion()  { total--; nDeletions++; }
    void addInsertion() { nInsertions++; }

    interface Visitor<R>
    {
        R visit( final NgsBamDetailedDepthBin bin );
        R visit( final OgmBamDetailedDepthBin bin );
    }

    abstract <R> R accept( final Visitor<R> visitor );

    abstract void paint( final Graphics2D g2,
                         final BAMPainter.View bpv,
                         final boolean isOpen,
                         final double yAxisMax );

    /**
     * Uses 10% of the bar width, set to 0 below 0.2 and capped at 0.5: width 1 gives 0, width 3
     * gives 0.3 and width 10 gives 0.5.
     */
    double calcXMargin( final double pixWidth )
    {
        double xMargin = BAR_X_MARGIN_SCALE*pixWidth;
        if( xMargin < BAR_X_MARGIN_MIN ) xMargin = 0.;
        if( xMargin > BAR_X_MARGIN_MAX ) xMargin = BAR_X_MARGIN_MAX;
        return xMargin;
    }
}
