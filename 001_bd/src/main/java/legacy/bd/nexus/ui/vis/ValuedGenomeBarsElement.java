/*
 * Fills one rectangle per nonzero region of each painted chromosome, from y = 0 to the region's
 * value times unitHeight. The rectangle is in the gain colour for positive values and the loss
 * colour for negative ones. Regions that lie wholly outside the update region horizontally are
 * skipped. The two-argument constructor uses a unit height of 1 and the gain and loss colours of
 * UIConstants.
 */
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
import legacy.bd.nexus.ui.UIConstants;

/**
 * Draws each region of a genome of numbers as a bar from 0 to value times the unit height: up in
 * the gain colour for positive values, down in the loss colour for negative ones.
 */
public class ValuedGenomeBarsElement<T extends Number> extends OrganismViewElement {

    private final ValuedGenome<T> values;
    /**
     * This is the y-axis length of one value unit. For example, with 0.5, a value of 2 reaches y =
     * 1. The colour always follows the value's sign, not the drawn direction.
     */
    private final double unitHeight;
    private final Color gainColor;
    private final Color lossColor;

    public ValuedGenomeBarsElement(OrganismInfo organism, ValuedGenome<T> values) {
        this(organism, values, 1.0, UIConstants.INSERTION_COLOR, UIConstants.DELETION_COLOR);
    }

    public ValuedGenomeBarsElement(OrganismInfo organism, ValuedGenome<T> values, double unitHeight,
                                   Color gainColor, Color lossColor) {
        super(organism);
        this.values = values;
        this.unitHeight = unitHeight;
        this.gainColor = gainColor;
        this.lossColor = lossColor;
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        ValuedRegionList<T> regions = values.get(chrom);
        if (regions == null) {
            return;
        }
        for (ValuedRegion<T> r : regions) {
            double v = r.getValue().doubleValue();
            // A zero region would still be widened to one pixel by createVisibleRect, so it is
            // skipped to stay invisible.
            if (v == 0) {
                continue;
            }
            Point2D p1 = global2view.transform(new Point2D.Double(start + r.start(), 0), null);
            // Region ends are inclusive. For example, region 10-19 spans x = start + 10 to start +
            // 20, ten units wide.
            Point2D p2 = global2view.transform(new Point2D.Double(start + r.end() + 1, v * unitHeight), null);
            // Only the horizontal extent is tested, so a bar off-screen vertically is still
            // filled.
            if (Math.max(p1.getX(), p2.getX()) < updateRegion.getMinX()
                    || Math.min(p1.getX(), p2.getX()) > updateRegion.getMaxX()) {
                continue;
            }
            g.setColor(v > 0 ? gainColor : lossColor);
            g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
        }
    }
}
