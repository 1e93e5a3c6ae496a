package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Relates a copy-number loss to the established benign genes and regions (ClinGen dosage map,
 * haploinsufficiency score 40).
 */
public class HiBenignOverlapCalculator {
    private final ChromosomeRegion event;

    public HiBenignOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * @param benignGenesOnChromosome the benign genes on the event's chromosome
     * @param benignRegionsOnChromosome the benign regions on the event's chromosome
     */
    public HiBenignOverlap calculate(ValuedRegionList<RegionManager.RegionValue> benignGenesOnChromosome,
                                     ValuedRegionList<RegionManager.RegionValue> benignRegionsOnChromosome) {
        boolean contained = false;
        Set<String> overlapped = new LinkedHashSet<>();
        // Genes and regions are treated alike. Names are kept in first-seen order, and a name
        // found in both lists appears once.
        for (ValuedRegionList<RegionManager.RegionValue> list : Arrays.asList(benignGenesOnChromosome, benignRegionsOnChromosome)) {
            for (ValuedRegion<RegionManager.RegionValue> r : list) {
                // Intervals are closed, so a region touching the event at one coordinate counts as
                // overlapped.
                if (OverlapGeometry.overlaps(event, r)) {
                    overlapped.add(OverlapGeometry.name(r));
                    // Containment needs one single region to hold the whole event. Two adjacent
                    // regions that together cover it do not count.
                    contained |= OverlapGeometry.eventWithinRegion(event, r);
                }
            }
        }
        return new HiBenignOverlap(contained, overlapped);
    }
}
