/*
 * Paints OGM reads by letting the base painter draw the read, then overlaying each indel and each
 * label as a filled rectangle. Nucleotide positions map to pixels as chrom2pix times the offset
 * from the view's chromStart, plus viewXMin. Both overlays reuse the caller's rectangle and
 * overwrite only its x and width, so the y and height left by the base paint carry over.
 * Rectangles narrower than a pixel minimum are widened about their centre, and those wholly
 * outside the view's x range are skipped.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.tracks.BAMFileTrack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class OgmBamSimpleReadPainter extends BAMSimpleReadPainter<OgmBamSimpleRead>
{
    // An OGM label is painted as a rectangle OGM_LABEL_NUC_WIDTH nucleotides wide, starting half a
    // nucleotide before the label start: [start-0.5, start+5.5].
    
    private static final double OGM_INDEL_PIX_WIDTH_MIN  = 1.0; // width in pixels
    private static final double OGM_LABEL_PIX_WIDTH_MIN  = 2.0; // width in pixels
    private static final double OGM_LABEL_NUC_WIDTH      = 6.0; // width in nucleotides
    
    private final OgmBamSimpleReadCache bamSimpleReadCache;

    OgmBamSimpleReadPainter(BAMFileTrack track, BAMFileElement trackElement, OgmBamSimpleReadCache bamSimpleReadCache)
    {
        super(track, trackElement);
        this.bamSimpleReadCache = bamSimpleReadCache;
    }
    
    @Override
    OgmBamSimpleReadCache getReadCache()
    {
        return this.bamSimpleReadCache;
    }
    
    @Override
    void drawRead(Graphics2D g2, BAMPainter.View bpv, double chrom2pix, OgmBamSimpleRead read, Rectangle2D.Double rect)
    {
        // The base read must be painted first so that indels and labels land on top of it.
        super.drawRead(g2, bpv, chrom2pix, read, rect);
        
        // Draw any event indels.
        
        for (OgmBamReadIndel indel : read.getIndels())
        {
            drawIndel(g2, bpv, chrom2pix, rect, indel);
        }
        
        // Draw any OGM labels.
        
        for (int ogmLabelStart : read.getOgmLabelStarts())
        {
            drawOgmLabel(g2, bpv, chrom2pix, rect, ogmLabelStart);
        }
    }
    
    private void drawIndel(Graphics2D g2, BAMPainter.View bpv, double chrom2pix, Rectangle2D.Double rect, OgmBamReadIndel indel)
    {
        Color color = indel.calcColor();
        
        // The half-nucleotide padding covers whole nucleotides: start 100 and end 102 give [99.5,
        // 102.5], three nucleotides wide.
        double nucStart = indel.getStart() - 0.5;
        double nucEnd   = indel.getEnd()   + 0.5;
        
        rect.x     = chrom2pix*(nucStart - bpv.chromStart) + bpv.viewXMin;
        // Width is the difference of the two mapped ends: at chrom2pix 0.1 that indel is 0.3 px,
        // later widened to 1.0.
        rect.width = chrom2pix*(nucEnd   - bpv.chromStart) + bpv.viewXMin - rect.x;
        
        expandToMinWidth(rect, OGM_INDEL_PIX_WIDTH_MIN);
        drawRectIfVisible(g2, bpv, color, rect);
    }
    
    private void drawOgmLabel(Graphics2D g2, BAMPainter.View bpv, double chrom2pix, Rectangle2D.Double rect, int ogmLabelStart)
    {
        // A negative label start marks a mis-resolved label.
        Color color = (ogmLabelStart >= 0) ? OgmBamDetailedRead.OgmLabel.COLOR_OGM_RESOLVED : OgmBamDetailedRead.OgmLabel.COLOR_OGM_MIS_RESOLVED;
        // The sign only chooses the colour, so the absolute value is the label position.
        ogmLabelStart = Math.abs(ogmLabelStart);
        
        double nucStart = ogmLabelStart - 0.5;
        double nucEnd   = nucStart + OGM_LABEL_NUC_WIDTH;
        
        rect.x     = chrom2pix*(nucStart - bpv.chromStart) + bpv.viewXMin;
        rect.width = chrom2pix*(nucEnd   - bpv.chromStart) + bpv.viewXMin - rect.x;
        
        expandToMinWidth(rect, OGM_LABEL_PIX_WIDTH_MIN);
        drawRectIfVisible(g2, bpv, color, rect);
    }
    
    private void expandToMinWidth(Rectangle2D.Double rect, double minWidth)
    {
        if (rect.width < minWidth)
        {
            // Shifting left by half the added width keeps the centre: width 0.6 with minimum 2.0
            // moves x left by 0.7.
            rect.x     -= 0.5*(minWidth - rect.width);
            rect.width  = minWidth;
        }
    }
    
    private void drawRectIfVisible(Graphics2D g2, BAMPainter.View bpv, Color color, Rectangle2D.Double rect)
    {
        // Both bounds are inclusive, so a rectangle that only touches a view edge is still filled.
        if (bpv.viewXMin <= rect.getMaxX() && rect.getMinX() <= bpv.viewXMax)
        {
            g2.setColor(color);
            g2.fill(rect);
        }
    }
}
