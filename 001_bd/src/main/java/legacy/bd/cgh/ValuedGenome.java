package legacy.bd.cgh;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.util.Fun;

/**
 * Valued regions of a whole genome, kept as one list per chromosome (indexed like
 * {@link OrganismInfo#chromosomes()}). Chromosomes without regions give empty lists.
 * <p>
 * {@link #asMutable()} gives a copy whose chromosome lists are
 * {@link ValuedRegionLists.MutableValuedRegionList}s, one for every chromosome, to be edited in
 * place.
 */
public class ValuedGenome<T> {
    private final OrganismInfo organism;
    /** By chromosome index; null where a chromosome has no regions (never in a mutable genome). */
    private final ValuedRegionList<T>[] chroms;

    /** The genome of the regions of list (any order), of the list's organism. */
    public ValuedGenome(ValuedRegionList<T> list) {
        this(list.getOrganism(), list);
    }

    /** The genome of the regions of list (any order). */
    public ValuedGenome(OrganismInfo organism, ValuedRegionList<T> list) {
        this(organism, split(organism, list));
    }

    /** The genome of the lists of the chromosomes with those indices. */
    @SuppressWarnings("unchecked")
    public ValuedGenome(OrganismInfo organism, Map<Integer, ValuedRegionList<T>> byChromosome) {
        // The array has one slot per chromosome of the organism, so a map key outside that range
        // throws ArrayIndexOutOfBoundsException. The lists are stored as given.
        this(organism, (ValuedRegionList<T>[]) new ValuedRegionList[organism.chromosomes().length]);
        for (Map.Entry<Integer, ValuedRegionList<T>> e : byChromosome.entrySet()) {
            chroms[e.getKey()] = e.getValue();
        }
    }

    private ValuedGenome(OrganismInfo organism, ValuedRegionList<T>[] chroms) {
        this.organism = organism;
        // The array is kept as passed in; mutable(int) later writes into it.
        this.chroms = chroms;
    }

    @SuppressWarnings("unchecked")
    private static <T> ValuedRegionList<T>[] split(OrganismInfo organism, ValuedRegionList<T> list) {
        int n = organism.chromosomes().length;
        List<ValuedRegion<T>>[] parts = new List[n];
        for (ValuedRegion<T> r : list) {
            // Every region's chromosome index must lie below the organism's chromosome count.
            int c = r.chromosome();
            if (parts[c] == null) {
                parts[c] = new ArrayList<>();
            }
            parts[c].add(r);
        }
        ValuedRegionList<T>[] result = new ValuedRegionList[n];
        for (int c = 0; c < n; c++) {
            if (parts[c] != null) {
                // The builder is sized to exactly the regions of this chromosome.
                ValuedRegionListBuilder<T> b = new DefaultValuedRegionListBuilder<>(organism, parts[c].size());
                b.addAll(parts[c]);
                result[c] = b.extract();
            }
        }
        return result;
    }

    public OrganismInfo getOrganism() {
        return organism;
    }

    /** The regions of the chromosome with that index, in order. */
    public ValuedRegionList<T> get(int chromosome) {
        ValuedRegionList<T> l = chroms[chromosome];
        // This empty list is not stored in the genome, so edits to it are lost; use mutable(int)
        // to get a stored list.
        return l != null ? l : DefaultValuedRegionListBuilder.emptyRegionList(organism);
    }

    public ValuedRegionList<T> get(Integer chromosome) {
        return get(chromosome.intValue());
    }

    /** The regions of the named chromosome ("chr1"). */
    public ValuedRegionList<T> get(String chromName) {
        return get(organism.getChromosomeIndex(chromName));
    }

    /** Indices of the chromosomes that have a region list, ascending. */
    public List<Integer> availableChromosomes() {
        // A mutable genome has a list for every chromosome, so every index is listed even where it
        // has no regions.
        List<Integer> result = new ArrayList<>();
        for (int c = 0; c < chroms.length; c++) {
            if (chroms[c] != null) {
                result.add(c);
            }
        }
        return result;
    }

    /** Names of the chromosomes that have a region list, in chromosome order. */
    public List<String> orderedChromosomes() {
        List<String> result = new ArrayList<>();
        for (int c : availableChromosomes()) {
            result.add(organism.chromosomes()[c].name);
        }
        return result;
    }

    /** (chromosome index, its regions) for each chromosome that has a region list. */
    public Set<Map.Entry<Integer, ValuedRegionList<T>>> getChromToRegion() {
        Set<Map.Entry<Integer, ValuedRegionList<T>>> result = new LinkedHashSet<>();
        for (int c = 0; c < chroms.length; c++) {
            if (chroms[c] != null) {
                result.add(new AbstractMap.SimpleImmutableEntry<>(c, chroms[c]));
            }
        }
        return result;
    }

    /** Number of regions over all chromosomes. */
    public int size() {
        int n = 0;
        for (ValuedRegionList<T> l : chroms) {
            if (l != null) {
                n += l.size();
            }
        }
        return n;
    }

    /** All regions in one list, in chromosome order. */
    public ValuedRegionList<T> allRegions() {
        // Sized to the total count; regions go in chromosome index order.
        ValuedRegionListBuilder<T> b = new DefaultValuedRegionListBuilder<>(organism, size());
        for (ValuedRegionList<T> l : chroms) {
            if (l != null) {
                b.addAll(l);
            }
        }
        return b.extract();
    }

    public ValuedRegionList<T> getOverlapping(ChromosomeRegion region) {
        // Only the region's chromosome index is used; its organism is not checked against this
        // genome.
        return get(region.chromosome()).getOverlapping(region);
    }

    public int countOverlapping(ChromosomeRegion region) {
        return getOverlapping(region).size();
    }

    /** The same regions with each value mapped through f. */
    @SuppressWarnings("unchecked")
    public <U> ValuedGenome<U> transform(Fun<? super T, ? extends U> f) {
        // Chromosomes without a list stay without one, so availableChromosomes() is unchanged.
        ValuedRegionList<U>[] result = new ValuedRegionList[chroms.length];
        for (int c = 0; c < chroms.length; c++) {
            if (chroms[c] != null) {
                result[c] = chroms[c].transform(f);
            }
        }
        return new ValuedGenome<>(organism, result);
    }

    /**
     * The regions of the chromosome with that index as a list that can be edited in place: the
     * genome's own list when it is mutable, otherwise (also for a chromosome without regions) a
     * mutable copy that replaces it in this genome.
     */
    public ValuedRegionLists.MutableValuedRegionList<T> mutable(int chromosome) {
        ValuedRegionList<T> l = chroms[chromosome];
        // A null entry is never an instance, so chromosomes without regions also take this branch.
        if (!(l instanceof ValuedRegionLists.MutableValuedRegionList)) {
            l = l != null ? new ValuedRegionLists.MutableValuedRegionList<>(l)
                    : new ValuedRegionLists.MutableValuedRegionList<>(organism);
            // This changes the genome: the chromosome then counts in availableChromosomes() and
            // size().
            chroms[chromosome] = l;
        }
        return (ValuedRegionLists.MutableValuedRegionList<T>) l;
    }

    /** A copy holding a {@link ValuedRegionLists.MutableValuedRegionList} for every chromosome. */
    @SuppressWarnings("unchecked")
    public ValuedGenome<T> asMutable() {
        // The new genome has its own array, so replacing its lists never touches this genome's
        // array.
        ValuedRegionList<T>[] result = new ValuedRegionList[chroms.length];
        for (int c = 0; c < chroms.length; c++) {
            result[c] = chroms[c] != null
                    ? new ValuedRegionLists.MutableValuedRegionList<>(chroms[c])
                    : new ValuedRegionLists.MutableValuedRegionList<>(organism);
        }
        return new ValuedGenome<>(organism, result);
    }
}
