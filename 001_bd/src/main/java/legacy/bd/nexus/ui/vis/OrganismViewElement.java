package legacy.bd.nexus.ui.vis;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;

/**
 * A view element drawing data of an organism's chromosomes. By default it shows the whole genome,
 * chromosomes laid end to end (x = the chromosome's genome offset + position); after
 * {@link #setChromosome} it shows that chromosome alone (x = position).
 */
public abstract class OrganismViewElement extends ViewElementAdapter<Object> {

    protected final OrganismInfo organism;
    /** The chromosome shown alone, or null for the whole genome. */
    protected String chromosome;

    protected OrganismViewElement(OrganismInfo organism) {
        this.organism = organism;
    }

    /** Shows the named chromosome alone; null shows the whole genome. */
    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
        broadcast(true);
    }

    /**
     * Paints each chromosome whose span is in the update region through
     * {@link #paintChrom}, with its start and end offsets on the x axis.
     */
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        if (chromosome != null) {
            ChromosomeInfo info = organism.getChromosome(chromosome);
            // A single chromosome starts at x 0 and runs to its size.
            paintChrom(g, global2view, viewRegion, updateRegion, chromosome, 0, info.size);
            return;
        }
        // boundaries() must hold one more entry than chromosomes(), since chromosome i spans
        // offsets[i] to offsets[i + 1]. For example, sizes 100 and 50 give offsets 0, 100, 150.
        double[] offsets = organism.boundaries();
        ChromosomeInfo[] chroms = organism.chromosomes();
        for (int i = 0; i < chroms.length; i++) {
            // Only the transform's x scale and translation are used, which is enough for this cull
            // test.
            double x1 = global2view.getScaleX() * offsets[i] + global2view.getTranslateX();
            double x2 = global2view.getScaleX() * offsets[i + 1] + global2view.getTranslateX();
            // max and min keep the test right when the x scale is negative. A chromosome that just
            // touches the region's edge is still painted.
            if (Math.max(x1, x2) >= updateRegion.getMinX() && Math.min(x1, x2) <= updateRegion.getMaxX()) {
                paintChrom(g, global2view, viewRegion, updateRegion, chroms[i].name, offsets[i], offsets[i + 1]);
            }
        }
    }

    /**
     * Paints one chromosome's data; positions p on it are at x = start + p, and start to end is
     * its extent on the x axis.
     */
    protected abstract void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect,
                                       Rectangle updateRegion, String chrom, double start, double end);

    /**
     * The view rectangle between two view points, at least one pixel wide and high so that small
     * regions stay visible.
     */
    protected static Rectangle2D createVisibleRect(double x1, double y1, double x2, double y2) {
        // The smaller corners are taken since the y axis is usually flipped in view space. For
        // example, x 10.2 to 10.4 still gives a width of 1.
        double x = Math.min(x1, x2);
        double y = Math.min(y1, y2);
        return new Rectangle2D.Double(x, y, Math.max(1, Math.abs(x2 - x1)), Math.max(1, Math.abs(y2 - y1)));
    }
}
