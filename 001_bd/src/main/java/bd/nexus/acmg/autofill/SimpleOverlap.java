package bd.nexus.acmg.autofill;

import java.util.Collections;
import java.util.Set;

/**
 * How an event overlaps the regions of one region file: the names of the regions it contains
 * completely and of those it overlaps only partly.
 */
public class SimpleOverlap {
    private final Set<String> completeOverlaps;
    private final Set<String> partialOverlaps;

    /**
     * Both are read-only views of the given sets. SimpleOverlapCalculator keeps a name out of the
     * partial set when it is complete.
     */
    public SimpleOverlap(Set<String> completeOverlaps, Set<String> partialOverlaps) {
        this.completeOverlaps = Collections.unmodifiableSet(completeOverlaps);
        this.partialOverlaps = Collections.unmodifiableSet(partialOverlaps);
    }

    public Set<String> getCompleteOverlaps() {
        return completeOverlaps;
    }

    public Set<String> getPartialOverlaps() {
        return partialOverlaps;
    }

    public boolean hasCompleteOverlap() {
        return !completeOverlaps.isEmpty();
    }

    public boolean hasPartialOverlap() {
        return !partialOverlaps.isEmpty();
    }
}
