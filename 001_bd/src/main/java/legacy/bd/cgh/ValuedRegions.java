package legacy.bd.cgh;

import java.util.Comparator;
import java.util.Objects;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * Factory of {@link ValuedRegion}s and their region order.
 */
public final class ValuedRegions {

    /** Orders valued regions by region: chromosome, start, end. */
    public static final Comparator<ValuedRegion<?>> RegionComparator = (a, b) -> a.getRegion().compareTo(b.getRegion());

    private ValuedRegions() {
    }

    @SuppressWarnings("unchecked")
    public static <T> ValuedRegion<T> create(ChromosomeRegion region, T value) {
        // The cast is unchecked; generics are erased, so nothing is checked at run time.
        return new Simple<>((ChromosomeRegion<OrganismInfo>) region, value);
    }

    public static <T> ValuedRegion<T> create(OrganismInfo org, int chromosome, double start, double end, T value) {
        return new Simple<>(new ChromosomeRegion<>(org, chromosome, start, end), value);
    }

    /** As above with the chromosome given by name ("chr1"). */
    public static <T> ValuedRegion<T> create(OrganismInfo org, String chromosome, double start, double end, T value) {
        // An unknown chromosome name throws DataCheckException.
        return new Simple<>(ChromosomeRegion.create(org, chromosome, start, end), value);
    }

    /** True when both have equal regions and equal values. */
    static boolean sameRegionAndValue(ValuedRegion<?> a, ValuedRegion<?> b) {
        // Objects.equals treats two null values as equal.
        return a.getRegion().equals(b.getRegion()) && Objects.equals(a.getValue(), b.getValue());
    }

    /** A region with a value; {@link DoubleRegion} and {@link IntRegion} are the ones with primitive values. */
    static class Simple<T> implements ValuedRegion<T> {
        private final ChromosomeRegion<OrganismInfo> region;
        private final T value;

        Simple(ChromosomeRegion<OrganismInfo> region, T value) {
            this.region = region;
            this.value = value;
        }

        @Override
        public ChromosomeRegion<OrganismInfo> getRegion() {
            return region;
        }

        @Override
        public T getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Accepts any ValuedRegion, not only Simple, as long as its region and value are
            // equal.
            return o instanceof ValuedRegion && sameRegionAndValue(this, (ValuedRegion<?>) o);
        }

        @Override
        public int hashCode() {
            // Built from the same region and value that equals compares.
            return region.hashCode() * 31 + Objects.hashCode(value);
        }

        @Override
        public String toString() {
            return region + "=" + value;
        }
    }
}
