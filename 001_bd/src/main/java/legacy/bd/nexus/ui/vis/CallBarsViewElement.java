package legacy.bd.nexus.ui.vis;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.UIConstants;

/**
 * Draws copy-number call thresholds as horizontal lines across each chromosome: above 0 in the
 * gain colour, below in the loss colour. Each threshold map names the chromosome it is for under
 * "Chromosome" (chrX, chrY); a map for any other name holds the autosome thresholds. Every other
 * entry is a threshold name and its value.
 */
public class CallBarsViewElement extends OrganismViewElement {

    private static final String CHROMOSOME = "Chromosome";
    /**
     * A dashed line, 4 pixels drawn and 4 left out.
     */
    private static final Stroke STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[]{4f, 4f}, 0f);

    private final List<Map<String, String>> thresholds;
    private final boolean drawNames;

    /** drawNames writes each threshold's name at the line's left end. */
    public CallBarsViewElement(OrganismInfo organism, List<Map<String, String>> thresholds, boolean drawNames) {
        super(organism);
        this.thresholds = thresholds;
        this.drawNames = drawNames;
    }

    /** The thresholds of the named chromosome alone. */
    public CallBarsViewElement(OrganismInfo organism, List<Map<String, String>> thresholds, boolean drawNames,
                               String chromosome) {
        this(organism, thresholds, drawNames);
        // Set directly, which skips the broadcast that setChromosome makes.
        this.chromosome = chromosome;
    }

    /** The thresholds for chrom: its own map if there is one, else the autosome map. */
    private Map<String, String> thresholdsFor(String chrom) {
        // An exact match returns at once wherever it is in the list. Otherwise the last map not
        // for chrX or chrY is the fallback, and that includes a map with no "Chromosome" entry. So
        // chrX with no chrX map gets the autosome thresholds, and a list holding only chrX and
        // chrY maps gives null for any other chromosome.
        Map<String, String> autosomes = null;
        for (Map<String, String> t : thresholds) {
            String c = t.get(CHROMOSOME);
            if (chrom.equalsIgnoreCase(c)) {
                return t;
            }
            if (!"chrX".equalsIgnoreCase(c) && !"chrY".equalsIgnoreCase(c)) {
                autosomes = t;
            }
        }
        return autosomes;
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        Map<String, String> t = thresholdsFor(chrom);
        if (t == null) {
            return;
        }
        // The stroke is restored at the end so later painting is not dashed; the colour is left as
        // the last line's.
        Stroke prev = g.getStroke();
        g.setStroke(STROKE);
        for (Map.Entry<String, String> e : t.entrySet()) {
            // The chromosome label is not a threshold.
            if (CHROMOSOME.equalsIgnoreCase(e.getKey())) {
                continue;
            }
            // A null or non-numeric value skips only that entry, and the other thresholds still
            // draw.
            double value;
            try {
                value = Double.parseDouble(e.getValue());
            } catch (NumberFormatException | NullPointerException ex) {
                continue;
            }
            Point2D p1 = global2view.transform(new Point2D.Double(start, value), null);
            Point2D p2 = global2view.transform(new Point2D.Double(end, value), null);
            // A threshold of exactly 0 counts as a gain.
            g.setColor(value >= 0 ? UIConstants.INSERTION_COLOR : UIConstants.DELETION_COLOR);
            g.draw(new Line2D.Double(p1, p2));
            if (drawNames) {
                // The name sits 2 pixels right of the line's left end and 2 pixels above it.
                g.drawString(e.getKey(), (float) Math.min(p1.getX(), p2.getX()) + 2, (float) p1.getY() - 2);
            }
        }
        g.setStroke(prev);
    }
}
