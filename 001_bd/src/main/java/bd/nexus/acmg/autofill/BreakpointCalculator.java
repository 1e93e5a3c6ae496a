package bd.nexus.acmg.autofill;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Tells whether a breakpoint of the event falls inside one of a file's regions.
 */
public class BreakpointCalculator {
    private final ChromosomeRegion event;

    public BreakpointCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * @param regionsOnChromosome the file's regions on the event's chromosome
     */
    public boolean isBreakpointInColumn(ValuedRegionList<?> regionsOnChromosome) {
        // Returns true at the first region cut by a breakpoint. An empty list gives false. A
        // region wholly inside the event is not cut.
        for (ValuedRegion<?> r : regionsOnChromosome) {
            if (OverlapGeometry.hasBreakpointIn(event, r)) {
                return true;
            }
        }
        return false;
    }
}
