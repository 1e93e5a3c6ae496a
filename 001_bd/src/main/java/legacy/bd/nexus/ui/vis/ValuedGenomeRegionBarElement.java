package legacy.bd.nexus.ui.vis;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Draws each region of a genome of call values as a bar between two heights, painted by call
 * value ({@link #selectPaint}).
 */
public abstract class ValuedGenomeRegionBarElement extends OrganismViewElement {

    /**
     * Not final, so subclasses may replace the genome.
     */
    protected ValuedGenome<Integer> values;
    protected final double low;
    protected final double high;

    /**
     * low and high are global y values shared by every bar.
     */
    protected ValuedGenomeRegionBarElement(OrganismInfo organism, ValuedGenome<Integer> values, double low, double high) {
        super(organism);
        this.values = values;
        this.low = low;
        this.high = high;
    }

    /** The paint of a bar of callValue at view x, from view y1 to y2. */
    protected abstract Paint selectPaint(int callValue, double x, double y1, double y2);

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        ValuedRegionList<Integer> regions = values.get(chrom);
        if (regions == null) {
            return;
        }
        // Zero values are drawn here too; selectPaint alone decides how each value looks.
        for (ValuedRegion<Integer> r : regions) {
            // ends are inclusive, so the bar reaches to end + 1
            Point2D p1 = global2view.transform(new Point2D.Double(start + r.start(), low), null);
            Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 1, high), null);
            if (Math.max(p1.getX(), p2.getX()) < updateRegion.getMinX()
                    || Math.min(p1.getX(), p2.getX()) > updateRegion.getMaxX()) {
                continue;
            }
            // The paint gets view coordinates: x at the region's start, and y at low and at high.
            g.setPaint(selectPaint(r.getValue(), p1.getX(), p1.getY(), p2.getY()));
            // Short regions still get at least one pixel.
            g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
        }
    }
}
