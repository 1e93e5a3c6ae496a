/*
 * Builds an ACMG interpretation by reading the event facts from the input manager, each computed
 * at most once, and turning them into evidence category ids section by section, with the loss or
 * gain rules for section 2 chosen by the scoring table's isLoss(). Every choice goes through
 * select, which drops ids the table does not define, so the result only ever holds categories the
 * table has, each with its default points and an "Auto-fill: " note.
 */
package bd.nexus.acmg.autofill;

import bd.kb.domain.AcmgEvidenceCategory;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.nexus.acmg.ScoringConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Pre-selects the ACMG/ClinGen CNV evidence categories that follow from the event's genomic content
 * (sections 1, 2, 3 and population overlap, 4O), each with its default points and a note saying
 * why. Categories that need literature or family evidence are left to the reviewer.
 */
public class AutoFillCalculator {
    /** The least overlap with a population CNV counted as common population variation (4O). */
    static final double DGV_COMMON_OVERLAP = 0.9;

    private final ScoringConfig scoringConfig;
    private final AbstractAutoFillInputDataManager input;

    public AutoFillCalculator(ScoringConfig scoringConfig, AbstractAutoFillInputDataManager input) {
        this.scoringConfig = scoringConfig;
        this.input = input;
    }

    public AcmgInterpretation calculate() {
        // Insertion order keeps the categories in the order they are chosen, section 1 first and
        // 4O last.
        Map<String, AcmgEvidenceCategory> selected = new LinkedHashMap<>();
        // Section 1
        if (input.isOverlappingRefSeqExon()) {
            select(selected, "1A", "Overlaps RefSeq exons");
        } else {
            select(selected, "1B", "Overlaps no RefSeq exon");
        }
        // Section 2
        if (scoringConfig.isLoss()) {
            section2Loss(selected);
        } else {
            section2Gain(selected);
        }
        // Section 3
        int genes = input.getRefSeqCodingGenesOverlapCount();
        // Pluralises on the count: 1 gives "1 protein-coding RefSeq gene", while 0 or 2 give
        // "genes".
        String geneNote = genes + " protein-coding RefSeq gene" + (genes == 1 ? "" : "s");
        // The gene-count cut-offs differ by event type: 30 genes is 3B for a loss (not below 25,
        // below 35) but 3A for a gain (below 35).
        int medium = scoringConfig.isLoss() ? 25 : 35;
        int high = scoringConfig.isLoss() ? 35 : 50;
        select(selected, genes < medium ? "3A" : genes < high ? "3B" : "3C", geneNote);
        // Section 4: common population variation
        double dgv = input.getDgv();
        // Only overlaps of at least 0.9 count; 0.954 is selected and shown as Math.round(95.4) =
        // 95%, while 0.895 is not selected at all.
        if (dgv >= DGV_COMMON_OVERLAP) {
            select(selected, "4O", "Overlap with population (DGV) variants: " + Math.round(dgv * 100) + "%");
        }
        AcmgInterpretation result = new AcmgInterpretation();
        result.setEvidenceCategories(selected);
        return result;
    }

    private void section2Loss(Map<String, AcmgEvidenceCategory> selected) {
        SimpleOverlap hiRegions = input.getHiRegionsOverlap();
        Set<HiGeneOverlap> hiGenes = input.getHiGeneOverlaps();
        String completeGenes = genesOf(hiGenes, HiGeneOverlap.OverlapType.COMPLETE);
        // 2A wins over 2B: a partial HI region overlap is only reported when there is no complete
        // HI region and no completely contained HI gene.
        if (hiRegions.hasCompleteOverlap() || !completeGenes.isEmpty()) {
            // join leaves out whichever list is empty, so the note never starts or ends with a
            // stray comma.
            select(selected, "2A", "Contains established HI " + join(String.join(", ", hiRegions.getCompleteOverlaps()), completeGenes));
        } else if (hiRegions.hasPartialOverlap()) {
            select(selected, "2B", "Partially overlaps established HI region " + String.join(", ", hiRegions.getPartialOverlaps()));
        }
        // The gene rows below are checked independently, so an event touching several HI genes in
        // different ways can select several of them at once.
        selectGenes(selected, "2C-1", hiGenes, HiGeneOverlap.OverlapType.FIVE_PRIME_CODING, "5' end and coding sequence of ");
        selectGenes(selected, "2C-2", hiGenes, HiGeneOverlap.OverlapType.FIVE_PRIME_UTR, "5' UTR only of ");
        selectGenes(selected, "2D-1", hiGenes, HiGeneOverlap.OverlapType.THREE_PRIME_UTR, "3' UTR only of ");
        selectGenes(selected, "2D-3", hiGenes, HiGeneOverlap.OverlapType.THREE_PRIME_LAST_EXON,
            "Last exon only of (check for pathogenic variants reported in this exon, 2D-2) ");
        selectGenes(selected, "2D-4", hiGenes, HiGeneOverlap.OverlapType.THREE_PRIME_MULTIPLE_EXONS,
            "3' end including exons before the last of ");
        selectGenes(selected, "2E", hiGenes, HiGeneOverlap.OverlapType.INTRAGENIC,
            "Both breakpoints within (score per PVS1 specifications) ");

        HiBenignOverlap benign = input.getHiBenignOverlap();
        // Containment is checked first, so an event lying inside a benign region gets 2F and never
        // also 2G.
        if (benign.isContainedInBenign()) {
            select(selected, "2F", "Within established benign region " + String.join(", ", benign.getOverlappedBenign()));
        } else if (benign.isOverlappingBenign()) {
            select(selected, "2G", "Overlaps established benign region " + String.join(", ", benign.getOverlappedBenign()));
        }
    }

    private void section2Gain(Map<String, AcmgEvidenceCategory> selected) {
        SimpleOverlap tsGenes = input.getTsGenesOverlap();
        SimpleOverlap tsRegions = input.getTsRegionsOverlap();
        if (tsGenes.hasCompleteOverlap() || tsRegions.hasCompleteOverlap()) {
            select(selected, "2A", "Contains established TS " + join(String.join(", ", tsRegions.getCompleteOverlaps()),
                String.join(", ", tsGenes.getCompleteOverlaps())));
        } else if (tsGenes.hasPartialOverlap() || tsRegions.hasPartialOverlap()) {
            select(selected, "2B", "Partially overlaps established TS " + join(String.join(", ", tsRegions.getPartialOverlaps()),
                String.join(", ", tsGenes.getPartialOverlaps())));
        }

        TsBenignOverlap benign = input.getTsBenignOverlap();
        // Built once and shared by every case; a relation with no case here selects nothing from
        // this group.
        String benignNote = " benign gain " + benign.getBenignRegion();
        switch (benign.getRelation()) {
            case IDENTICAL_GENE_CONTENT:
                select(selected, "2C", "Same gene content as" + benignNote);
                break;
            case SMALLER_NOT_INTERRUPTING:
                select(selected, "2D", "Within" + benignNote + ", no protein-coding gene interrupted");
                break;
            case SMALLER_INTERRUPTING:
                select(selected, "2E", "Within" + benignNote + ", a breakpoint interrupts a protein-coding gene");
                break;
            case LARGER_NO_ADDITIONAL_CODING:
                select(selected, "2F", "Contains" + benignNote + ", no additional protein-coding gene");
                break;
            case OVERLAPS_ADDITIONAL:
                select(selected, "2G", "Overlaps" + benignNote + " and includes additional material");
                break;
            default:
                break;
        }

        Set<HiGeneOverlap> hiGenes = input.getHiGeneOverlaps();
        selectGenes(selected, "2H", hiGenes, HiGeneOverlap.OverlapType.COMPLETE, "Contains established HI gene ");
        selectGenes(selected, "2I", hiGenes, HiGeneOverlap.OverlapType.INTRAGENIC,
            "Both breakpoints within (score per the loss table, 2C-2E) ");
        // Holds HI genes with exactly one breakpoint inside; whether the sample phenotypes are
        // specific for them decides between 2K and 2J.
        Set<HiGeneOverlap> broken = input.getHiGenePartialOverlaps();
        if (!broken.isEmpty()) {
            String names = broken.stream().map(HiGeneOverlap::getGene).distinct().collect(Collectors.joining(", "));
            if (input.isHiGeneSapScoreSpecific()) {
                select(selected, "2K", "Breakpoint within established HI gene " + names
                    + ", significant for the sample phenotypes");
            } else {
                select(selected, "2J", "Breakpoint within established HI gene " + names);
            }
        } else if ((input.isRefSeqCodingBreakpoint() || input.isRefSeqBreakpoint())
            && !input.isOmimMorbidPhenotypeBreakpoint()) {
            select(selected, "2L", "Breakpoint within RefSeq gene(s) without OMIM morbid phenotype");
        }
    }

    private void selectGenes(Map<String, AcmgEvidenceCategory> selected, String id, Set<HiGeneOverlap> overlaps,
                             HiGeneOverlap.OverlapType type, String notePrefix) {
        String genes = genesOf(overlaps, type);
        if (!genes.isEmpty()) {
            select(selected, id, notePrefix + genes);
        }
    }

    /**
     * Yields distinct gene names of one overlap type in the set's iteration order, or an empty
     * string when there are none, which callers treat as "no gene of this type".
     */
    private static String genesOf(Set<HiGeneOverlap> overlaps, HiGeneOverlap.OverlapType type) {
        return overlaps.stream().filter(o -> o.getType() == type).map(HiGeneOverlap::getGene).distinct()
            .collect(Collectors.joining(", "));
    }

    /**
     * Comma-joins two already joined lists, skipping an empty one: ("R1", "A") gives "R1, A", ("",
     * "A") gives "A" and ("", "") gives "".
     */
    private static String join(String first, String second) {
        if (first.isEmpty()) {
            return second;
        }
        return second.isEmpty() ? first : first + ", " + second;
    }

    /** Selects the category with its default points, if this table has it. */
    private void select(Map<String, AcmgEvidenceCategory> selected, String id, String note) {
        // A null config means the table has no such row, and the category is skipped without
        // error; selecting an id twice would replace the earlier note.
        EvidenceCategoryConfig config = scoringConfig.getEvidenceCategory(id);
        if (config != null) {
            selected.put(id, new AcmgEvidenceCategory(config.getDefaultScore(), "Auto-fill: " + note));
        }
    }
}
