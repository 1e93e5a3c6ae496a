package legacy.bd.cgh;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * A chromosome region carrying a value (a call, a probe value, a gene name, a note ...).
 */
public interface ValuedRegion<T> {

    ChromosomeRegion<OrganismInfo> getRegion();

    T getValue();

    /**
     * Each default delegates to getRegion().
     */
    default OrganismInfo getOrganism() {
        return getRegion().getOrganism();
    }

    default int chromosome() {
        return getRegion().chromosome();
    }

    default double start() {
        return getRegion().start();
    }

    default double end() {
        return getRegion().end();
    }

    /** The centre of the region, (start + end) / 2. */
    default double midpoint() {
        // Computed in double: a region 1000-2001 gives 1500.5.
        return (getRegion().start() + getRegion().end()) / 2;
    }

    /** Compares the regions only (chromosome, start, end), not the values. */
    default int compareRegions(ValuedRegion<?> other) {
        // Values are ignored, so regions with different values can compare as 0.
        return getRegion().compareTo(other.getRegion());
    }
}
