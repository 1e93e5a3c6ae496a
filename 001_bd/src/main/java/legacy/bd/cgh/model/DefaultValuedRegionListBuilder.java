package legacy.bd.cgh.model;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;

/**
 * The list builder: collects regions, sorts them on extract.
 */
public class DefaultValuedRegionListBuilder<T> implements ValuedRegionListBuilder<T> {
    private final OrganismInfo organism;
    private List<ValuedRegion<T>> regions;

    public DefaultValuedRegionListBuilder(OrganismInfo organism) {
        this(organism, 16);
    }

    public DefaultValuedRegionListBuilder(OrganismInfo organism, int capacity) {
        this.organism = organism;
        this.regions = new ArrayList<>(capacity);
    }

    /** A builder starting with the regions of list (to add more to a copy of it). */
    public DefaultValuedRegionListBuilder(ValuedRegionList<T> list) {
        // Room for the copied regions plus the same 16 spare slots as the default constructor.
        this(list.getOrganism(), list.size() + 16);
        addAll(list);
    }

    /** An empty list of the organism, typed as the caller needs. */
    public static <E> ValuedRegionList<E> emptyRegionList(OrganismInfo organism) {
        return new ValuedRegionLists.ArrayValuedRegionList<>(organism, new ArrayList<>(0));
    }

    @Override
    public void add(ValuedRegion<T> region) {
        regions.add(region);
    }

    @Override
    public void addAll(Iterable<? extends ValuedRegion<T>> list) {
        for (ValuedRegion<T> r : list) {
            regions.add(r);
        }
    }

    /** Raw, so that an empty builder's list serves as a list of any value type. */
    @Override
    @SuppressWarnings("rawtypes")
    public ValuedRegionList extract() {
        List<ValuedRegion<T>> result = regions;
        // The builder is emptied before sorting, so regions added after extract go into a fresh
        // list and never change the list already handed out. The builder can be reused.
        regions = new ArrayList<>();
        result.sort(ValuedRegions.RegionComparator);
        return new ValuedRegionLists.ArrayValuedRegionList<>(organism, result);
    }

    @Override
    public ValuedRegionList<T> extractRemovingDuplicates() {
        // After this call the builder is empty. Regions added later are not part of this result.
        ValuedRegionList<T> sorted = extract();
        List<ValuedRegion<T>> result = new ArrayList<>(sorted.size());
        for (ValuedRegion<T> r : sorted) {
            boolean duplicate = false;
            // Equal regions sit next to each other; compare with those already kept at this extent.
            for (int i = result.size() - 1; i >= 0 && result.get(i).getRegion().equals(r.getRegion()); i--) {
                // Values are compared with Objects.equals, so two null values at the same extent
                // also count as duplicates. The first of each set is kept.
                if (java.util.Objects.equals(result.get(i).getValue(), r.getValue())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(r);
            }
        }
        return new ValuedRegionLists.ArrayValuedRegionList<>(organism, result);
    }
}
