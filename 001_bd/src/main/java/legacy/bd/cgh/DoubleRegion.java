package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A region with a double value, e.g. a segment mean or an aberrant cell fraction.
 */
public class DoubleRegion implements ValuedRegion<Double> {
    private final ChromosomeRegion<OrganismInfo> region;
    private final double value;

    @SuppressWarnings("unchecked")
    public DoubleRegion(ChromosomeRegion region, double value) {
        this.region = region;
        this.value = value;
    }

    public DoubleRegion(OrganismInfo org, int chromosome, double start, double end, double value) {
        this(new ChromosomeRegion<>(org, chromosome, start, end), value);
    }

    @Override
    public ChromosomeRegion<OrganismInfo> getRegion() {
        return region;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValuedRegion && ValuedRegions.sameRegionAndValue(this, (ValuedRegion<?>) o);
    }

    @Override
    public int hashCode() {
        return region.hashCode() * 31 + Double.hashCode(value);
    }

    @Override
    public String toString() {
        return region + "=" + value;
    }
}
