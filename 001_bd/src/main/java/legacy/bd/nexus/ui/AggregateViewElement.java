package legacy.bd.nexus.ui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;

/**
 * The copy-number frequency plot of an aggregate: the share of samples with a gain above the axis
 * (amplifications darker, over it) and with a loss below it (homozygous losses darker).
 */
public class AggregateViewElement extends GenomeChromosomeViewElementAdapter {

    /**
     * Painting order matters: each darker series is drawn after its lighter one, so the darker
     * band stays visible on top of it.
     */
    private final ProfileAggregate aggregate;

    public AggregateViewElement(ProfileAggregate aggregate) {
        super(aggregate.organism);
        this.aggregate = aggregate;
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        ColorViewSettings colors = ColorViewSettings.getInstance();
        // The number of samples in the aggregate; the counts are turned into shares of it.
        int n = aggregate.count;
        paintCounts(g, global2view, updateRegion, aggregate.lowUp, chrom, start, n, 0, true, colors.up);
        paintCounts(g, global2view, updateRegion, aggregate.up, chrom, start, n, 0, true, colors.highUp);
        paintCounts(g, global2view, updateRegion, aggregate.lowDown, chrom, start, n, 0, false, colors.down);
        paintCounts(g, global2view, updateRegion, aggregate.down, chrom, start, n, 0, false, colors.highDown);
    }
}
