/*
 * Reads three B-allele frequency thresholds once, and a missing or unparseable value becomes null,
 * which drops its bands. Each paint fills up to four translucent bands spanning the whole
 * chromosome, with y on a 0 to 1 frequency scale. For example, Homozygous Low 0.2, Homozygous High
 * 0.8 and Imbalance 0.35 give homozygous bands 0-0.2 and 0.8-1, and imbalance bands 0.2-0.35 and
 * 0.65-0.8.
 */
package legacy.bd.nexus.ui.vis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.ui.UIUtil;

/**
 * Shades the B-allele frequency bands of the zygosity call thresholds across each chromosome:
 * below "Homozygous Low" and above "Homozygous High" in the homozygous colour, from there to
 * "Imbalance" and its mirror (1 - Imbalance) in the allelic-imbalance colour.
 */
public class ZygosityBarsViewElement extends OrganismViewElement {

    private final Double homozygousLow;
    private final Double homozygousHigh;
    private final Double imbalance;

    public ZygosityBarsViewElement(OrganismInfo organism, Map<String, String> thresholds) {
        super(organism);
        homozygousLow = parse(thresholds.get("Homozygous Low"));
        homozygousHigh = parse(thresholds.get("Homozygous High"));
        imbalance = parse(thresholds.get("Imbalance"));
    }

    /**
     * Surrounding spaces are trimmed, and both absent keys and non-numbers give null rather than
     * failing construction.
     */
    private static Double parse(String s) {
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        // The translucent colours are derived again on every paint call.
        Color homozygous = UIUtil.makeTransparent(UIConstants.HOMOZYGOUS_COLOR);
        Color imbalanced = UIUtil.makeTransparent(UIConstants.ALLELE_IMBALANCE_COLOR);
        if (homozygousLow != null) {
            band(g, global2view, start, end, 0, homozygousLow, homozygous);
        }
        if (homozygousHigh != null) {
            band(g, global2view, start, end, homozygousHigh, 1, homozygous);
        }
        if (imbalance != null) {
            // A missing homozygous bound lets an imbalance band run to the axis end, 0 below or 1
            // above.
            band(g, global2view, start, end, homozygousLow == null ? 0 : homozygousLow, imbalance, imbalanced);
            band(g, global2view, start, end, 1 - imbalance, homozygousHigh == null ? 1 : homozygousHigh, imbalanced);
        }
    }

    private static void band(Graphics2D g, AffineTransform global2view, double x1, double x2, double y1, double y2,
                             Color color) {
        // Empty or inverted bands draw nothing. For example, Imbalance 0.1 with Homozygous Low 0.2
        // gives no lower band, and its mirror 0.9 above High 0.8 gives no upper one.
        if (y2 <= y1) {
            return;
        }
        Point2D p1 = global2view.transform(new Point2D.Double(x1, y1), null);
        // The transform may flip y, so createVisibleRect orders the corners before filling.
        Point2D p2 = global2view.transform(new Point2D.Double(x2, y2), null);
        g.setColor(color);
        g.fill(createVisibleRect(p1.getX(), p1.getY(), p2.getX(), p2.getY()));
    }
}
