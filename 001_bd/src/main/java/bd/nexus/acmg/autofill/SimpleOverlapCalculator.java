package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Splits the regions of a file that the event overlaps into those it contains completely and those
 * it overlaps partly.
 */
public class SimpleOverlapCalculator {
    private final ChromosomeRegion event;

    public SimpleOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * @param regionsOnChromosome the file's regions on the event's chromosome
     */
    public SimpleOverlap calculate(ValuedRegionList<RegionManager.RegionValue> regionsOnChromosome) {
        Set<String> complete = new LinkedHashSet<>();
        Set<String> partial = new LinkedHashSet<>();
        for (ValuedRegion<RegionManager.RegionValue> r : regionsOnChromosome) {
            if (OverlapGeometry.overlaps(event, r)) {
                // A region equal to the event counts as complete.
                if (OverlapGeometry.regionWithinEvent(event, r)) {
                    complete.add(OverlapGeometry.name(r));
                } else {
                    partial.add(OverlapGeometry.name(r));
                }
            }
        }
        // A name can label several regions. If any of them lies inside the event, the name is
        // reported only as complete.
        partial.removeAll(complete);
        return new SimpleOverlap(complete, partial);
    }
}
