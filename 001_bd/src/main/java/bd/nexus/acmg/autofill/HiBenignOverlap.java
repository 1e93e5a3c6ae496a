package bd.nexus.acmg.autofill;

import java.util.Collections;
import java.util.Set;

/**
 * How an event overlaps established benign (haploinsufficiency-benign) genes and regions: whether it
 * lies completely within one, and the names of those it overlaps.
 */
public class HiBenignOverlap {
    /**
     * As built by HiBenignOverlapCalculator, containment implies a non-empty overlapped set, so 2F
     * never comes with an empty name list.
     */
    private final boolean containedInBenign;
    private final Set<String> overlappedBenign;

    public HiBenignOverlap(boolean containedInBenign, Set<String> overlappedBenign) {
        this.containedInBenign = containedInBenign;
        // Wraps the given set as a read-only view. Later changes to the caller's set would show
        // through.
        this.overlappedBenign = Collections.unmodifiableSet(overlappedBenign);
    }

    /** The event lies completely within an established benign region. */
    public boolean isContainedInBenign() {
        return containedInBenign;
    }

    /** The event overlaps at least one established benign region. */
    public boolean isOverlappingBenign() {
        return !overlappedBenign.isEmpty();
    }

    public Set<String> getOverlappedBenign() {
        return overlappedBenign;
    }
}
