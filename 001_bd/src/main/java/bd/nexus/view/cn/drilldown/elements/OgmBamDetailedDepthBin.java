/*
 * One nucleotide-wide depth bar for OGM reads that also counts resolved and mis-resolved labels
 * covering its position. When painted, it stacks three segments whose heights split the bar by
 * those counts, with the rest shaded by overall depth.
 */
package bd.nexus.view.cn.drilldown.elements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

class OgmBamDetailedDepthBin extends BAMDetailedDepthBin {
    
    /**
     * Incremented through addLabel once per label covering this bin; the two counts together are
     * not checked against getTotal.
     */
    private int resolvedLabelCount = 0;
    private int misResolvedLabelCount = 0;

    OgmBamDetailedDepthBin(double pixLeft, double pixRight) {
        super(pixLeft, pixRight);
    }
    
    int getResolvedLabelCount() {
        return resolvedLabelCount;
    }
    
    int getMisResolvedLabelCount() {
        return misResolvedLabelCount;
    }
    
    void addLabel(boolean isResolved) {
        if (isResolved) {
            resolvedLabelCount++;
        } else {
            misResolvedLabelCount++;
        }
    }

    @Override
    <R> R accept(Visitor<R> visitor) {
        return visitor.visit(this);
    }
    
    @Override
    void paint(Graphics2D g2, BAMPainter.View bpv, boolean isOpen, double yAxisMax) {
        Rectangle2D.Double bar = new Rectangle2D.Double();
        double relativeTotal = getTotal() / yAxisMax;
        // Deeper bins get darker grey for the unlabelled part. Color's float constructor needs
        // components from 0 to 1, so getTotal must not exceed yAxisMax.
        float gray = 1 - (float)relativeTotal;
        Color noLabelColor = new Color(gray, gray, gray);
        
        double pixWidth = pixRight - pixLeft;
        double xMargin = isOpen ? calcXMargin(pixWidth) : 0;
        
        bar.x = pixLeft + xMargin;
        bar.width = pixWidth - 2 * xMargin;
        
        // An open track keeps 5 pixels free at top and bottom, hence the 10 taken from the height
        // and the 5-pixel raise of the base; a closed track fills the full view height.
        double totalBinHeight = isOpen ? relativeTotal * (bpv.viewHeight - 10) : bpv.viewHeight;
        bar.y = bpv.viewYMax - (isOpen ? 5 : 0);
        
        double total = getTotal();
        // Example: total 10 with 4 resolved and 1 mis-resolved gives fractions 0.4, 0.1 and 0.5 of
        // the bar height.
        double resolvedRelCount = resolvedLabelCount / total;
        double misResolvedRelCount = misResolvedLabelCount / total;
        double noLabelRelCount = 1 - resolvedRelCount - misResolvedRelCount;
        
        // Stack the segments upwards: resolved, mis-resolved, then unlabelled
        bar.height = resolvedRelCount * totalBinHeight;
        bar.y += -bar.height;
        g2.setColor(OgmBamDetailedRead.OgmLabel.COLOR_OGM_RESOLVED);
        g2.fill(bar);
        
        bar.height = misResolvedRelCount * totalBinHeight;
        bar.y += -bar.height;
        g2.setColor(OgmBamDetailedRead.OgmLabel.COLOR_OGM_MIS_RESOLVED);
        g2.fill(bar);
        
        bar.height = noLabelRelCount * totalBinHeight;
        bar.y += -bar.height;
        g2.setColor(noLabelColor);
        g2.fill(bar);
    }
}
