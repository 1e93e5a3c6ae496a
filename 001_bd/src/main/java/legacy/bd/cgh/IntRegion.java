package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A region with an int value, e.g. a copy-number or zygosity call.
 */
public class IntRegion implements ValuedRegion<Integer> {
    private final ChromosomeRegion<OrganismInfo> region;
    private final int value;

    @SuppressWarnings("unchecked")
    public IntRegion(ChromosomeRegion region, int value) {
        this.region = region;
        this.value = value;
    }

    public IntRegion(OrganismInfo org, int chromosome, double start, double end, int value) {
        this(new ChromosomeRegion<>(org, chromosome, start, end), value);
    }

    @Override
    public ChromosomeRegion<OrganismInfo> getRegion() {
        return region;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValuedRegion && ValuedRegions.sameRegionAndValue(this, (ValuedRegion<?>) o);
    }

    @Override
    public int hashCode() {
        return region.hashCode() * 31 + value;
    }

    @Override
    public String toString() {
        return region + "=" + value;
    }
}
