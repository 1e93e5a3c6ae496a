package legacy.bd.nexus.cluster;

import java.util.TreeSet;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.Pair;

/** Helpers for comparing copy-number profiles region by region. */
public abstract class AbstractCNClustering {

    /**
     * Splits two region lists of one chromosome (each sorted, without overlaps, ends inclusive) at
     * the union of their boundaries: both results list the same regions in the same order, one for
     * every stretch covered by a region of either list, valued as in that list or 0 where it has no
     * region.
     */
    public static Pair.Of<ValuedRegionList<Integer>> matchup(ValuedRegionList<Integer> a, ValuedRegionList<Integer> b,
                                                           OrganismInfo organism, String chrom) {
        // Each region adds its start and the position just past its end, so neither list changes
        // value between two consecutive bounds.
        TreeSet<Long> bounds = new TreeSet<>();
        addBounds(a, bounds);
        addBounds(b, bounds);

        DefaultValuedRegionListBuilder<Integer> first = new DefaultValuedRegionListBuilder<>(organism);
        DefaultValuedRegionListBuilder<Integer> second = new DefaultValuedRegionListBuilder<>(organism);
        int ia = 0;
        int ib = 0;
        Long from = null;
        // Example: a = [10..19] and b = [15..29] give bounds 10, 15, 20, 30 and the stretches
        // 10..14, 15..19 and 20..29.
        for (Long to : bounds) {
            if (from != null) {
                // regions ending before this stretch are passed
                while (ia < a.size() && Math.round(a.get(ia).end()) < from) {
                    ia++;
                }
                while (ib < b.size() && Math.round(b.get(ib).end()) < from) {
                    ib++;
                }
                Integer va = covering(a, ia, from);
                Integer vb = covering(b, ib, from);
                // Stretches covered by neither list are left out of both results, so the two
                // outputs always stay the same length.
                if (va != null || vb != null) {
                    first.add(ValuedRegions.create(organism, chrom, from, to - 1, va == null ? 0 : va));
                    second.add(ValuedRegions.create(organism, chrom, from, to - 1, vb == null ? 0 : vb));
                }
            }
            from = to;
        }
        return new Pair.Of<>(first.extract(), second.extract());
    }

    private static void addBounds(ValuedRegionList<Integer> list, TreeSet<Long> bounds) {
        for (ValuedRegion<Integer> r : list) {
            bounds.add(Math.round(r.start()));
            // The +1 is needed because ends are inclusive: the next stretch starts after the end.
            bounds.add(Math.round(r.end()) + 1);
        }
    }

    /** The value of list's region at index i when it covers pos, else null. */
    private static Integer covering(ValuedRegionList<Integer> list, int i, long pos) {
        // Only the region at i is checked. The skipping loops in matchup keep i at the first
        // region not ending before pos.
        if (i < list.size()) {
            ValuedRegion<Integer> r = list.get(i);
            if (Math.round(r.start()) <= pos && pos <= Math.round(r.end())) {
                return r.getValue();
            }
        }
        return null;
    }
}
