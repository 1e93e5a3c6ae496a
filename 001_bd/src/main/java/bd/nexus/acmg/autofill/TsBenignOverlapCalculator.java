/*
 * Picks the most benign relation between a copy-number gain and the established benign gains it
 * overlaps. The event's gene content and whether it cuts a coding gene are worked out once from
 * the RefSeq lists. Each overlapping benign gene or region is then classified against that
 * content. The relation with the lowest enum ordinal is kept, together with that benign entry's
 * name.
 */
package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * Relates a copy-number gain to the established benign copy-number gains (ClinGen dosage map,
 * triplosensitivity score 40): same gene content, smaller or larger, and whether protein-coding
 * genes are cut or added.
 */
public class TsBenignOverlapCalculator {
    private final ChromosomeRegion event;

    public TsBenignOverlapCalculator(ChromosomeRegion event) {
        this.event = event;
    }

    /**
     * All lists hold the regions on the event's chromosome.
     */
    public TsBenignOverlap calculate(ValuedRegionList<RegionManager.RegionValue> benignGenes,
                                     ValuedRegionList<RegionManager.RegionValue> benignRegions,
                                     ValuedRegionList<RegionManager.RegionValue> refSeqGenes,
                                     ValuedRegionList<RegionManager.RegionValue> refSeqCodingGenes) {
        // These event-side sets and the cut test do not depend on the benign entry, so they are
        // computed once.
        double eventStart = event.start();
        double eventEnd = event.end();
        Set<String> eventGenes = genesIn(refSeqGenes, eventStart, eventEnd);
        Set<String> eventCoding = genesIn(refSeqCodingGenes, eventStart, eventEnd);
        // True when a breakpoint falls strictly inside a coding gene, the same test as
        // OverlapGeometry.hasBreakpointIn.
        boolean eventCutsCoding = cutsGene(refSeqCodingGenes, eventStart, eventEnd);

        // Starts at NONE, the last ordinal, so the first overlapping benign entry always replaces
        // it.
        TsBenignOverlap best = new TsBenignOverlap(TsBenignOverlap.Relation.NONE, null);
        for (ValuedRegionList<RegionManager.RegionValue> list : Arrays.asList(benignGenes, benignRegions)) {
            for (ValuedRegion<RegionManager.RegionValue> benign : list) {
                if (!OverlapGeometry.overlaps(event, benign)) {
                    continue;
                }
                TsBenignOverlap.Relation relation;
                // The non-empty check keeps a gene-free event from matching a gene-free benign
                // span; sets compare by name only, so order and duplicates do not matter.
                if (!eventGenes.isEmpty() && eventGenes.equals(genesIn(refSeqGenes, benign.start(), benign.end()))) {
                    relation = TsBenignOverlap.Relation.IDENTICAL_GENE_CONTENT;
                } else if (OverlapGeometry.eventWithinRegion(event, benign)) {
                    relation = eventCutsCoding ? TsBenignOverlap.Relation.SMALLER_INTERRUPTING
                        : TsBenignOverlap.Relation.SMALLER_NOT_INTERRUPTING;
                } else if (OverlapGeometry.regionWithinEvent(event, benign)
                    && genesIn(refSeqCodingGenes, benign.start(), benign.end()).containsAll(eventCoding)) {
                    // Larger only when the benign gain lies inside the event and its own coding
                    // genes already include every coding gene the event touches.
                    relation = TsBenignOverlap.Relation.LARGER_NO_ADDITIONAL_CODING;
                } else {
                    relation = TsBenignOverlap.Relation.OVERLAPS_ADDITIONAL;
                }
                // Strict less-than keeps the first entry found at each level, and benign genes are
                // scanned before benign regions.
                if (relation.ordinal() < best.getRelation().ordinal()) {
                    best = new TsBenignOverlap(relation, OverlapGeometry.name(benign));
                }
            }
        }
        return best;
    }

    private static Set<String> genesIn(ValuedRegionList<RegionManager.RegionValue> genes, double start, double end) {
        Set<String> result = new HashSet<>();
        for (ValuedRegion<RegionManager.RegionValue> g : genes) {
            // Closed-interval overlap: a gene touching the span at one coordinate counts.
            if (g.start() <= end && g.end() >= start) {
                result.add(OverlapGeometry.name(g));
            }
        }
        return result;
    }

    private static boolean cutsGene(ValuedRegionList<RegionManager.RegionValue> genes, double start, double end) {
        for (ValuedRegion<RegionManager.RegionValue> g : genes) {
            // Example: for gene 100-200, a span starting at 150 cuts it, but a span starting at
            // 100 or ending at 200 does not.
            if ((g.start() < start && start <= g.end()) || (g.start() <= end && end < g.end())) {
                return true;
            }
        }
        return false;
    }
}
