package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * An organism element drawing genomes of counts as bars, either up or down from 0, each count
 * scaled to a fraction of a total (so a bar's height is the share of samples).
 */
public abstract class GenomeChromosomeViewElementAdapter extends OrganismViewElement {

    protected GenomeChromosomeViewElementAdapter(OrganismInfo organism) {
        super(organism);
    }

    /**
     * Draws the regions of counts's chromosome chrom as bars starting at base (a fraction) and
     * reaching count / total further, upwards when up.
     */
    protected void paintCounts(Graphics2D g, AffineTransform global2view, Rectangle updateRegion, ValuedGenome<Integer> counts,
                               String chrom, double start, int total, double base, boolean up, Color color) {
        // With no total there is no share to draw, and this also avoids dividing by zero.
        if (counts == null || total <= 0) {
            return;
        }
        ValuedRegionList<Integer> regions = counts.get(chrom);
        if (regions == null) {
            return;
        }
        g.setColor(color);
        for (ValuedRegion<Integer> r : regions) {
            // Zero counts are skipped because createVisibleRect would still draw them a pixel
            // high.
            if (r.getValue() != 0) {
                // For example, 3 of 12 samples gives a bar 0.25 high.
                paintBar(g, global2view, updateRegion, r, start, base, (double) r.getValue() / total, up);
            }
        }
    }

    /** Draws one region as a bar from base to base + height (fractions), upwards when up, in the current colour. */
    protected void paintBar(Graphics2D g, AffineTransform global2view, Rectangle updateRegion, ValuedRegion<?> r,
                            double start, double base, double height, boolean up) {
        // Downward bars are mirrored below 0. With base 0.25 and height 0.5 and up false, the bar
        // spans -0.25 to -0.75.
        Point2D p1 = global2view.transform(new Point2D.Double(start + r.start(), up ? base : -base), null);
        // Region ends are inclusive, so a region 100..199 covers x 100 to 200.
        Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 1, up ? base + height : -(base + height)), null);
        // Bars wholly left or right of the update region are not filled.
        if (Math.max(p1.getX(), p2.getX()) < updateRegion.getMinX()
                || Math.min(p1.getX(), p2.getX()) > updateRegion.getMaxX()) {
            return;
        }
        g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
    }
}
