/*
 * Paints, per chromosome, the background behind genome plots and repaints when the mark model
 * changes. When no single chromosome is set, odd-indexed chromosomes get a grey band and each
 * chromosome gets a boundary line at its end. Marks on the chromosome are then drawn as vertical
 * lines over the full view height. Genome positions become x through the transform's x scale and
 * translation only.
 */
package legacy.bd.nexus.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.vis.OrganismViewElement;

/**
 * The background of genome views: chromosome boundaries (every other chromosome shaded when
 * shadeAlternate) and the user's marks from a {@link MarkModel}, across the whole view height.
 */
public class GenomeBackgroundElement extends OrganismViewElement {

    private static final Color SHADE = new Color(240, 240, 240);
    private static final Color BOUNDARY = new Color(200, 200, 200);
    private static final Color MARK = new Color(255, 0, 255);

    private final MarkModel markModel;
    private final boolean shadeAlternate;
    private final Stroke markStroke;

    public GenomeBackgroundElement(OrganismInfo organism, MarkModel markModel, boolean shadeAlternate) {
        // Marks default to 2-pixel lines.
        this(organism, markModel, shadeAlternate, 2);
    }

    /** markLineWidth: the width, in pixels, of the lines drawn at marks. */
    public GenomeBackgroundElement(OrganismInfo organism, MarkModel markModel, boolean shadeAlternate, int markLineWidth) {
        super(organism);
        this.markModel = markModel;
        this.shadeAlternate = shadeAlternate;
        this.markStroke = new BasicStroke(markLineWidth);
        // Every change to the marks broadcasts, so views holding this element repaint with the new
        // marks.
        markModel.addChangeListener(e -> broadcast(false));
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        double x1 = global2view.getScaleX() * start + global2view.getTranslateX();
        double x2 = global2view.getScaleX() * end + global2view.getTranslateX();
        if (chromosome == null) {
            // Indices 1, 3, 5… are shaded, so shaded and plain chromosomes alternate.
            if (shadeAlternate && organism.getChromosomeIndex(chrom) % 2 == 1) {
                g.setColor(SHADE);
                g.fill(createVisibleRect(x1, viewRect.getMinY(), x2, viewRect.getMaxY()));
            }
            g.setColor(BOUNDARY);
            // The line sits at the chromosome's end x, marking its right edge.
            g.draw(new Line2D.Double(x2, viewRect.getMinY(), x2, viewRect.getMaxY()));
        }
        Stroke prev = g.getStroke();
        g.setStroke(markStroke);
        g.setColor(MARK);
        for (MarkModel.Mark m : markModel.getMarks()) {
            if (m.chromosome.equals(chrom)) {
                // Mark positions are offsets from the chromosome start: start 1000 and position 50
                // draw at genome x 1050.
                double x = global2view.getScaleX() * (start + m.position) + global2view.getTranslateX();
                g.draw(new Line2D.Double(x, viewRect.getMinY(), x, viewRect.getMaxY()));
            }
        }
        // The stroke is restored so elements painted later keep their own line width.
        g.setStroke(prev);
    }
}
