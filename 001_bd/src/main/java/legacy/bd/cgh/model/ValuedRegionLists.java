package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChannelVal;
import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.util.Fun;

/**
 * Valued region lists: the list implementations and helpers over lists.
 */
public final class ValuedRegionLists {

    private ValuedRegionLists() {
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism) {
        return new DefaultValuedRegionListBuilder<>(organism);
    }

    public static <T> ValuedRegionListBuilder<T> create(OrganismInfo organism, int capacity) {
        return new DefaultValuedRegionListBuilder<>(organism, capacity);
    }

    public static <T> ValuedRegionList<T> createEmpty(OrganismInfo organism) {
        return new ArrayValuedRegionList<>(organism, new ArrayList<>(0));
    }

    /** The midpoint of each region, in list order. */
    public static double[] extractMidpoints(ValuedRegionList<?> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).midpoint();
        }
        return result;
    }

    /** The same probe regions with their channel values as plain doubles. */
    public static ValuedRegionList<Double> dropChannels(ValuedRegionList<ChannelVal> list) {
        List<ValuedRegion<Double>> result = new ArrayList<>(list.size());
        for (ValuedRegion<ChannelVal> r : list) {
            result.add(ValuedRegions.create(r.getRegion(), r.getValue().val));
        }
        return new ArrayValuedRegionList<>(list.getOrganism(), result);
    }

    /** The largest value among the regions of list overlapping region, 0 when none does. */
    public static int getMaxWithin(ValuedRegionList<Integer> list, ChromosomeRegion region) {
        // Starting at 0 means an empty overlap or all-negative values give 0, never a negative
        // result.
        int max = 0;
        for (ValuedRegion<Integer> r : list.getOverlapping(region)) {
            max = Math.max(max, r.getValue());
        }
        return max;
    }

    /**
     * The percentage (0 to 100) of start..end that the regions of list (one chromosome's) cover;
     * overlapping regions count once.
     */
    public static double percentOfOverlap(ValuedRegionList<?> list, double start, double end) {
        // An empty or reversed span gives 0 rather than a division by zero.
        if (end <= start) {
            return 0d;
        }
        List<double[]> spans = new ArrayList<>();
        for (ValuedRegion<?> r : list.getOverlapping(start, end)) {
            // Clipped to start..end so that parts outside the span do not count.
            spans.add(new double[]{Math.max(start, r.start()), Math.min(end, r.end())});
        }
        // Sorted by clipped start because the overlap list follows list order, which a mutable
        // list does not keep sorted.
        spans.sort(Comparator.comparingDouble(s -> s[0]));
        double covered = 0;
        double coveredTo = start;
        for (double[] s : spans) {
            // Already covered parts are skipped. For example, span 0..100 with regions 10..40,
            // 30..60 and 80..120 adds 30, then 20 (40..60), then 20 (80..100), giving 70 percent.
            double from = Math.max(s[0], coveredTo);
            if (s[1] > from) {
                covered += s[1] - from;
                coveredTo = s[1];
            }
        }
        return 100d * covered / (end - start);
    }

    /**
     * A list over an array list of regions. Lists made by a builder are sorted by region, which
     * lets overlap lookups use a binary search over the running maximum of the region ends.
     */
    public static class ArrayValuedRegionList<T> implements ValuedRegionList<T> {
        private final OrganismInfo organism;
        /**
         * Package-private so MutableValuedRegionList can edit it. The list passed in is used as
         * given, and any edit that bypasses changed() leaves maxEnds stale.
         */
        final List<ValuedRegion<T>> regions;
        /** maxEnds[i] = the largest end among regions 0..i; null until needed or after a change. */
        private double[] maxEnds;

        ArrayValuedRegionList(OrganismInfo organism, List<ValuedRegion<T>> regions) {
            this.organism = organism;
            this.regions = regions;
        }

        @Override
        public OrganismInfo getOrganism() {
            return organism;
        }

        @Override
        public int size() {
            return regions.size();
        }

        @Override
        public boolean isEmpty() {
            return regions.isEmpty();
        }

        /** Null for an index outside the list (the event tracks drop views of events that are gone). */
        @Override
        public ValuedRegion<T> get(int index) {
            return index >= 0 && index < regions.size() ? regions.get(index) : null;
        }

        @Override
        public Iterator<ValuedRegion<T>> iterator() {
            // Read-only, so removal through the iterator cannot bypass changed().
            return Collections.unmodifiableList(regions).iterator();
        }

        @Override
        public void clear() {
            regions.clear();
            changed();
        }

        void changed() {
            maxEnds = null;
        }

        /** True when the regions are kept in start order (the lookup may use the running maximum). */
        boolean sortedByStart() {
            // Builder output is sorted. Subclasses that let the caller place regions must return
            // false.
            return true;
        }

        @Override
        public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
            List<ValuedRegion<T>> result = new ArrayList<>();
            for (int i = firstCandidate(region.start()); i < regions.size(); i++) {
                ValuedRegion<T> r = regions.get(i);
                if (r.chromosome() == region.chromosome() && r.start() <= region.end() && r.end() >= region.start()) {
                    result.add(r);
                } else if (sortedByStart() && (r.chromosome() > region.chromosome()
                        || r.chromosome() == region.chromosome() && r.start() > region.end())) {
                    // In a sorted list, once a region lies on a later chromosome or starts past
                    // the end, no later region can overlap.
                    break;
                }
            }
            return new ArrayValuedRegionList<>(organism, result);
        }

        @Override
        public ValuedRegionList<T> getOverlapping(double start, double end) {
            List<ValuedRegion<T>> result = new ArrayList<>();
            for (int i = firstCandidate(start); i < regions.size(); i++) {
                ValuedRegion<T> r = regions.get(i);
                if (r.start() <= end && r.end() >= start) {
                    result.add(r);
                } else if (sortedByStart() && r.start() > end) {
                    break;
                }
            }
            return new ArrayValuedRegionList<>(organism, result);
        }

        /**
         * The first index whose region may reach start: in a sorted list of one chromosome, the
         * first index where the running maximum of the ends is at least start. Lists of several
         * chromosomes, and unsorted lists, are scanned from 0.
         */
        private int firstCandidate(double start) {
            if (!sortedByStart() || regions.isEmpty()
                    || regions.get(0).chromosome() != regions.get(regions.size() - 1).chromosome()) {
                return 0;
            }
            double[] m = maxEnds;
            if (m == null) {
                // Uses a running maximum rather than the plain ends, because ends are not sorted.
                // With regions 0..100, 10..20, 30..40 and start 50, the ends are 100, 20, 40 but
                // the maxima are 100, 100, 100, so index 0 (holding 0..100) is still found.
                m = new double[regions.size()];
                double max = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < m.length; i++) {
                    max = Math.max(max, regions.get(i).end());
                    m[i] = max;
                }
                maxEnds = m;
            }
            // Lower bound: the first index with m[index] >= start. Every region before it ends
            // before start and cannot overlap. Returns m.length when no region reaches start.
            int lo = 0;
            int hi = m.length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (m[mid] < start) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        @Override
        public int binarySearch(ValuedRegion<T> key, Comparator<? super ValuedRegion<T>> comparator) {
            return Collections.binarySearch(regions, key, comparator);
        }

        @Override
        public Set<T> extractValues() {
            // Keeps the first occurrence of each value (by equals), in list order.
            Set<T> result = new LinkedHashSet<>();
            for (ValuedRegion<T> r : regions) {
                result.add(r.getValue());
            }
            return result;
        }

        @Override
        public List<T> extractValuesAsList() {
            List<T> result = new ArrayList<>(regions.size());
            for (ValuedRegion<T> r : regions) {
                result.add(r.getValue());
            }
            return result;
        }

        @Override
        public <U> ValuedRegionList<U> transform(Fun<? super T, ? extends U> f) {
            List<ValuedRegion<U>> result = new ArrayList<>(regions.size());
            for (ValuedRegion<T> r : regions) {
                // Unchecked cast. The regions keep their extents; only the values change.
                result.add(ValuedRegions.create(r.getRegion(), (U) f.eval(r.getValue())));
            }
            return new ArrayValuedRegionList<>(organism, result);
        }

        @Override
        public String toString() {
            return regions.toString();
        }
    }

    /**
     * A list that can be edited in place (the calls of a sample under review). Regions go where
     * the caller puts them, so the list need not stay sorted.
     */
    public static class MutableValuedRegionList<T> extends ArrayValuedRegionList<T> {

        public MutableValuedRegionList(OrganismInfo organism) {
            super(organism, new ArrayList<>());
        }

        /** A mutable copy of list. */
        public MutableValuedRegionList(ValuedRegionList<T> list) {
            // Copies the region references; the regions themselves are shared with list.
            super(list.getOrganism(), new ArrayList<>(list.size()));
            for (ValuedRegion<T> r : list) {
                regions.add(r);
            }
        }

        @Override
        boolean sortedByStart() {
            // An edited list may be unsorted, so every lookup scans from index 0 and never stops
            // early.
            return false;
        }

        /** Appends region. */
        public void add(ValuedRegion<T> region) {
            regions.add(region);
            // Every edit clears the cached running maxima.
            changed();
        }

        /** Inserts region at index, moving later regions up. */
        public void add(int index, ValuedRegion<T> region) {
            regions.add(index, region);
            changed();
        }

        /** Replaces the region at index; returns the old one. */
        public ValuedRegion<T> set(int index, ValuedRegion<T> region) {
            ValuedRegion<T> old = regions.set(index, region);
            changed();
            return old;
        }
    }
}
