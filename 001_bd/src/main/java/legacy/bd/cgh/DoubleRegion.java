package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A region with a double value, e.g. a segment mean or an aberrant cell fraction.
 */
public class DoubleRegion extends ValuedRegions.Simple<Double> {

    @SuppressWarnings("unchecked")
    public DoubleRegion(ChromosomeRegion region, double value) {
        // The raw region is passed on unchecked, and the value is boxed to Double.
        super(region, value);
    }

    public DoubleRegion(OrganismInfo org, int chromosome, double start, double end, double value) {
        this(new ChromosomeRegion<>(org, chromosome, start, end), value);
    }
}
