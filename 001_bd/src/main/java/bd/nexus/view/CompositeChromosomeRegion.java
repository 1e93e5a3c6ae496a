/*
 * Wraps one or more chromosome regions so they can be handled as a single sortable unit. The list
 * constructor copies the regions into an array sorted by start, so first() returns the
 * earliest-starting region. Ordering between composites compares only those first regions.
 * toString joins each region's text with semicolons.
 */
package bd.nexus.view;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;

import org.jetbrains.annotations.NotNull;

public class CompositeChromosomeRegion implements Comparable<CompositeChromosomeRegion> {
    private final ChromosomeRegion[] underlyingRegions;

    public CompositeChromosomeRegion(ChromosomeRegion regs) {
        this.underlyingRegions = new ChromosomeRegion[]{regs};
    }

    public CompositeChromosomeRegion(List<ChromosomeRegion> regs) {
        this.underlyingRegions = regs.toArray(new ChromosomeRegion[0]);
        Arrays.sort(underlyingRegions, ChromosomeRegion::compareByStarts);
    }

    /**
     * Returns the internal array itself rather than a copy, so writes by callers change this
     * object's order.
     */
    public ChromosomeRegion[] getRegions() {
        return underlyingRegions;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException when the composite was built from an empty list.
     */
    public ChromosomeRegion first() {
        return underlyingRegions[0];
    }

    public boolean isMultipleRegion() {
        return underlyingRegions.length > 1;
    }

    @Override
    public String toString() {
        return Arrays.stream(underlyingRegions)
                .map(ChromosomeRegion::toString)
                .collect(Collectors.joining(";"));
    }

    @Override
    public int compareTo(@NotNull CompositeChromosomeRegion o) {
        return ChromosomeRegion.compareByStarts(this.first(), o.first());
    }
}
