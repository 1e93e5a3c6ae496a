package bd.nexus.io.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * The genome regions an SV event affects: for events that join or break sequence (translocations,
 * fusions, inversions, undefined), the confidence region of each break end; for the others, the
 * region between the outermost break ends.
 */
public class SvEffectiveRegionVisitor implements SvInfoVisitor<List<ChromosomeRegion>> {
    private final SvEvent event;
    private final OrganismInfo organism;

    public SvEffectiveRegionVisitor(SvEvent event, OrganismInfo organism) {
        this.event = event;
        this.organism = organism;
    }

    @Override
    public List<ChromosomeRegion> visit(BnSvInfo bnSvInfo) {
        List<SvBreakEnd> breakEnds = getAllBreakEnds();
        BngType type = bnSvInfo.getBngType();
        // INVERTED_DUPLICATION is not in this list, so it gets a single span, although
        // BngType.isGeneDisruptionEventType counts it as gene-disrupting.
        boolean breakEndsOnly = type == BngType.INTERCHR_TRANSLOCATION || type == BngType.INTRACHR_FUSION
                || type == BngType.PAIRED_INVERSION || type == BngType.UNPAIRED_INVERSION || type == BngType.UNDEFINED;
        // Break ends on different chromosomes cannot form one span, so each is returned separately
        // whatever the type. With no break ends the count is 0, and the empty list is returned
        // here.
        if (breakEndsOnly || !onOneChromosome(breakEnds)) {
            return individualOrderedBreakEndRegions(breakEnds);
        }
        List<ChromosomeRegion> regions = individualOrderedBreakEndRegions(breakEnds);
        // regions is never empty here, because the empty case returned above.
        ChromosomeRegion span = regions.get(0);
        for (ChromosomeRegion r : regions) {
            span = mergeRegions(span, r);
        }
        List<ChromosomeRegion> result = new ArrayList<>(1);
        result.add(span);
        return result;
    }

    /**
     * The distinct break ends of all the event's fusions, in fusion order.
     */
    public List<SvBreakEnd> getAllBreakEnds() {
        // SvBreakEnd keeps Object equality, so the set drops only the same object seen twice, not
        // equal positions.
        Set<SvBreakEnd> result = new LinkedHashSet<>();
        for (SvFusion fusion : event.getSvFusions()) {
            if (fusion.getBreakEnd1() != null) {
                result.add(fusion.getBreakEnd1());
            }
            if (fusion.getBreakEnd2() != null) {
                result.add(fusion.getBreakEnd2());
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * The confidence region of each break end, ordered by chromosome and start.
     */
    public List<ChromosomeRegion> individualOrderedBreakEndRegions(List<SvBreakEnd> breakEnds) {
        return breakEnds.stream()
                .map(b -> b.createConfidenceRegion(organism))
                .sorted(Comparator.comparingInt((ChromosomeRegion r) -> r.chromosome()).thenComparingDouble(ChromosomeRegion::start))
                .collect(Collectors.toList());
    }

    /**
     * The smallest region covering both regions, which lie on the same chromosome.
     */
    public ChromosomeRegion mergeRegions(ChromosomeRegion a, ChromosomeRegion b) {
        // The chromosome of a is used for the result. For example, 950-1051 and 5950-6051 merge to
        // 950-6051.
        return new ChromosomeRegion(organism, a.chromosome(), Math.min(a.start(), b.start()), Math.max(a.end(), b.end()));
    }

    private static boolean onOneChromosome(List<SvBreakEnd> breakEnds) {
        return breakEnds.stream().map(SvBreakEnd::getChr).distinct().count() == 1;
    }
}
