package legacy.bd.cgh;

import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;

/**
 * Shared rules of the segmenters, which cut a chromosome's probes into runs: where a run's
 * segment starts and ends between probes.
 */
public abstract class AbstractSegmenter {

    /** The extent of a segment. */
    public static class SegBounds {
        public final double start;
        public final double end;

        public SegBounds(double start, double end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * The segment of the run of probes first..endExclusive-1 (sorted probes of one chromosome):
     * each boundary lies halfway to the neighbouring probe outside the run; the first and last run
     * reach out to low and high. Boundaries stay within low..high and at most maxExtension beyond
     * the run's outer probes, and never cut into them.
     */
    public static SegBounds decideSegmentBoundaries(ValuedRegionList<?> probes, int first, int endExclusive,
                                                    double low, double high, double maxExtension) {
        // Needs first < endExclusive, both within the probes.
        double firstStart = probes.get(first).start();
        double lastEnd = probes.get(endExclusive - 1).end();

        // Probes [100,200], [300,400], [600,700] with the middle one as the run and maxExtension
        // 60: start = 250, and end = 500, which the extension cuts to 460.
        double start = first > 0 ? (probes.get(first - 1).end() + firstStart) / 2 : low;
        start = Math.max(start, low);
        start = Math.max(start, firstStart - maxExtension);
        // This clamp runs last, so it wins: with low above the first probe's start, the boundary
        // still sits at that start.
        start = Math.min(start, firstStart);

        double end = endExclusive < probes.size() ? (lastEnd + probes.get(endExclusive).start()) / 2 : high;
        end = Math.min(end, high);
        end = Math.min(end, lastEnd + maxExtension);
        // Likewise the end never falls inside the last probe, even when high does.
        end = Math.max(end, lastEnd);
        return new SegBounds(start, end);
    }

    /**
     * The segments shrunk to the probes inside them: each segment then runs from the start of its
     * first probe to the end of its last. Segments holding no probe are kept as they are.
     */
    public static <S> ValuedRegionList<S> adjustSegmentsBoundariesToInnerProbes(ValuedRegionList<S> segments,
                                                                               ValuedRegionList<?> probes,
                                                                               OrganismInfo organism) {
        ValuedRegionListBuilder<S> result = new DefaultValuedRegionListBuilder<>(organism, segments.size());
        for (ValuedRegion<S> seg : segments) {
            // NaN marks that no contained probe has been seen yet.
            double start = Double.NaN;
            double end = Double.NaN;
            for (ValuedRegion<?> p : probes.getOverlapping(seg.getRegion())) {
                // Probes that only partly overlap the segment are ignored.
                if (p.start() >= seg.start() && p.end() <= seg.end()) {
                    if (Double.isNaN(start)) {
                        // The start comes from the first contained probe returned, so it is the
                        // lowest start only if getOverlapping yields probes in start order.
                        start = p.start();
                    }
                    end = Math.max(Double.isNaN(end) ? p.end() : end, p.end());
                }
            }
            if (Double.isNaN(start)) {
                result.add(seg);
            } else {
                // The segment's value is kept; only its extent changes.
                result.add(ValuedRegions.create(organism, seg.chromosome(), start, end, seg.getValue()));
            }
        }
        return result.extract();
    }
}
