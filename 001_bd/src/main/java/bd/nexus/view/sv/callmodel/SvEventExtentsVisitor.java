/*
 * Computes the start and end regions of a structural variant event. The constructor builds an
 * SvEffectiveRegionVisitor from the event and organism and keeps the event's fusions. visit picks
 * a region list by Bionano SV type and returns its first and last entries. For inverted
 * duplications, the list is built from the fusions' break-end confidence regions, reduced from
 * three to two.
 */
package bd.nexus.view.sv.callmodel;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.io.sv.SvBreakEnd;
import bd.nexus.io.sv.SvEffectiveRegionVisitor;
import bd.nexus.io.sv.SvInfoVisitor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.util.CompletionException;

public class SvEventExtentsVisitor implements SvInfoVisitor<SvEventExtents> {

    final private SvEffectiveRegionVisitor svEffectiveRegionVisitor;
    final private List<FusionDetails> fusions;

    public SvEventExtentsVisitor(SvEventDetails svEventDetails) {
        svEffectiveRegionVisitor = new SvEffectiveRegionVisitor(svEventDetails.getEvent(), svEventDetails.getOrganism());
        fusions = svEventDetails.getFusions();
    }

    @Override
    public SvEventExtents visit(BnSvInfo bnSvInfo) {
        BngType bngType = bnSvInfo.getBngType();

        List<ChromosomeRegion> eventRegions;

        if (bngType == BngType.INVERTED_DUPLICATION) {
            eventRegions = mergeInvDupBreakEnds();
        } else if (bngType == BngType.DELETION || bngType == BngType.INSERTION) {
            // Deletions and insertions use per-break-end regions from all break-ends, ordered,
            // rather than the visitor's own result for this SV.
            eventRegions = svEffectiveRegionVisitor.individualOrderedBreakEndRegions(svEffectiveRegionVisitor.getAllBreakEnds());
        } else {
            eventRegions = svEffectiveRegionVisitor.visit(bnSvInfo);
        }

        // The chosen list must be non-empty or get(0) throws; with a single region, start and end
        // are the same object.
        ChromosomeRegion startRegion = eventRegions.get(0);
        ChromosomeRegion endRegion = eventRegions.get(eventRegions.size() - 1);

        return new SvEventExtents(startRegion, endRegion);
    }

    // Merges the middle break-end's confidence region into whichever outer break-end lies closer to it.
    private List<ChromosomeRegion> mergeInvDupBreakEnds() {
        // Keyed by raw break-end, so equal break-ends shared by several fusions count once, and a
        // later fusion's confidence region replaces an earlier one.
        Map<SvBreakEnd, ChromosomeRegion> confRegionsByBreakEnd = new HashMap<>(3);

        for (FusionDetails fusion : fusions) {
            for (SvBreakEndDetails breakEnd : fusion.getBreakEnds()) {
                confRegionsByBreakEnd.put(breakEnd.getRawBnd(), breakEnd.getConfidenceRegion());
            }
        }

        // Min, middle and max cannot be picked from any other count, so the whole computation
        // fails here.
        if (confRegionsByBreakEnd.size() != 3) {
            String msg = "Expected inverted duplication to have 3 distinct break-ends";
            throw new CompletionException(msg);
        }

        List<SvBreakEnd> sortedBreakEnds = confRegionsByBreakEnd.keySet()
                .stream()
                .sorted(Comparator.comparing(SvBreakEnd::getPos))
                .collect(Collectors.toList());

        double posMin = sortedBreakEnds.get(0).getPos();
        double posMid = sortedBreakEnds.get(1).getPos();
        double posMax = sortedBreakEnds.get(2).getPos();

        ChromosomeRegion confRegMin = confRegionsByBreakEnd.get(sortedBreakEnds.get(0));
        ChromosomeRegion confRegMid = confRegionsByBreakEnd.get(sortedBreakEnds.get(1));
        ChromosomeRegion confRegMax = confRegionsByBreakEnd.get(sortedBreakEnds.get(2));

        // Fraction of the outer span lying before the middle break-end; e.g. positions 100, 130,
        // 200 give 30/100 = 0.3, so min and mid merge and max stays alone.
        double posMidRel = (posMid - posMin) / (posMax - posMin);
        List<ChromosomeRegion> result = new ArrayList<>();
        // A ratio of exactly 0.5, or NaN when all three positions coincide, falls to the else
        // branch and merges mid with max.
        if (posMidRel < 0.5) {
            result.add(svEffectiveRegionVisitor.mergeRegions(confRegMin, confRegMid));
            result.add(confRegMax);
        } else {
            result.add(confRegMin);
            result.add(svEffectiveRegionVisitor.mergeRegions(confRegMid, confRegMax));
        }
        return result;
    }
}
