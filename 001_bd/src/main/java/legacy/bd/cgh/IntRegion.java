package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A region with an int value, e.g. a copy-number or zygosity call.
 */
public class IntRegion extends ValuedRegions.Simple<Integer> {

    @SuppressWarnings("unchecked")
    public IntRegion(ChromosomeRegion region, int value) {
        // The raw region is passed on unchecked, and the value is boxed to Integer.
        super(region, value);
    }

    public IntRegion(OrganismInfo org, int chromosome, double start, double end, int value) {
        this(new ChromosomeRegion<>(org, chromosome, start, end), value);
    }
}
