package legacy.bd.cgh.model;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.util.Fun;

/**
 * An indexed list of valued regions of one organism, as built by a {@link ValuedRegionListBuilder}
 * (sorted by chromosome, start, end). Lists of a {@link legacy.bd.cgh.ValuedGenome} hold the regions
 * of one chromosome.
 */
public interface ValuedRegionList<T> extends Iterable<ValuedRegion<T>> {

    /**
     * In the list implementation, lists derived by getOverlapping or transform keep this organism.
     */
    OrganismInfo getOrganism();

    /**
     * Duplicates are counted; get accepts indices 0 to size() - 1.
     */
    int size();

    /**
     * True after clear(); an empty list gives empty overlap results and value sets.
     */
    boolean isEmpty();

    /** The region at index; null when index is outside the list. */
    ValuedRegion<T> get(int index);

    /** Removes every region. */
    void clear();

    /** The regions of the region's chromosome that overlap it (ends inclusive), in list order. */
    ValuedRegionList<T> getOverlapping(ChromosomeRegion region);

    /**
     * The regions overlapping start..end (ends inclusive), in list order, whatever their chromosome:
     * meant for the list of one chromosome.
     */
    ValuedRegionList<T> getOverlapping(double start, double end);

    /** As {@link java.util.Collections#binarySearch(List, Object, Comparator)} over this list. */
    int binarySearch(ValuedRegion<T> key, Comparator<? super ValuedRegion<T>> comparator);

    /** The distinct values, in list order. */
    Set<T> extractValues();

    /** The value of each region, in list order. */
    List<T> extractValuesAsList();

    /** The same regions with each value mapped through f. */
    <U> ValuedRegionList<U> transform(Fun<? super T, ? extends U> f);
}
