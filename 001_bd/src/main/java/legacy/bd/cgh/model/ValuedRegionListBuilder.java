package legacy.bd.cgh.model;

import legacy.bd.cgh.ValuedRegion;

/**
 * Collects valued regions in any order; {@link #extract()} gives them as a list sorted by
 * chromosome, start and end (regions with equal extents keep the order they were added in).
 */
public interface ValuedRegionListBuilder<T> {

    void add(ValuedRegion<T> region);

    /**
     * Adds in the iteration order of regions, and that order decides how equal-extent regions are
     * ordered.
     */
    void addAll(Iterable<? extends ValuedRegion<T>> regions);

    ValuedRegionList<T> extract();

    /** As {@link #extract()}, keeping one of each group of regions with equal extent and equal value. */
    ValuedRegionList<T> extractRemovingDuplicates();
}
