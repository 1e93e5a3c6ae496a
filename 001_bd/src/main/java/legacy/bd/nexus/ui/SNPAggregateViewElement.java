package legacy.bd.nexus.ui;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;

/**
 * The zygosity frequency plot of an aggregate: the share of samples with absence of
 * heterozygosity below the axis and, under it, the share with no zygosity call; the share with
 * allelic imbalance above the axis.
 */
public class SNPAggregateViewElement extends GenomeChromosomeViewElementAdapter {

    private final ProfileAggregate aggregate;

    public SNPAggregateViewElement(ProfileAggregate aggregate) {
        super(aggregate.organism);
        this.aggregate = aggregate;
    }

    @Override
    protected void paintChrom(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion,
                              String chrom, double start, double end) {
        int n = aggregate.count;
        // n is the number of samples the shares are taken over; with none there is nothing to draw
        // and no division by zero.
        if (n <= 0) {
            return;
        }
        paintCounts(g, global2view, updateRegion, aggregate.imbalance, chrom, start, n, 0, true,
                UIConstants.ALLELE_IMBALANCE_COLOR);
        paintCounts(g, global2view, updateRegion, aggregate.homozygous, chrom, start, n, 0, false,
                UIConstants.HOMOZYGOUS_COLOR);
        // Missing calls may be absent for the whole aggregate or for this chromosome alone.
        ValuedRegionList<Integer> missing = aggregate.missing == null ? null : aggregate.missing.get(chrom);
        if (missing == null) {
            return;
        }
        ValuedRegionList<Integer> aoh = aggregate.homozygous.get(chrom);
        g.setColor(UIConstants.MISSING_COLOR);
        for (ValuedRegion<Integer> r : missing) {
            // stacked under the absence of heterozygosity there
            double base = aoh == null ? 0 : ValuedRegionLists.getMaxWithin(aoh, r.getRegion()) / n;
            // Height is the share of samples with no call: 4 of 20 gives 0.2.
            paintBar(g, global2view, updateRegion, r, start, base, (double) r.getValue() / n, false);
        }
    }
}
