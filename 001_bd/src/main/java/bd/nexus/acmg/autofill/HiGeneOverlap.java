package bd.nexus.acmg.autofill;

import java.util.Objects;

/**
 * How an event overlaps an established haploinsufficient (HI) gene.
 */
public class HiGeneOverlap {

    /**
     * All types except COMPLETE and INTRAGENIC describe one breakpoint inside the gene.
     */
    public enum OverlapType {
        /** The whole gene (canonical transcript) lies within the event. */
        COMPLETE,
        /** Both breakpoints lie within the gene. */
        INTRAGENIC,
        /** The event covers the gene's 5' end and coding sequence. */
        FIVE_PRIME_CODING,
        /** The event covers the gene's 5' end, within its 5' UTR only. */
        FIVE_PRIME_UTR,
        /** The event covers the gene's 3' end, within its 3' UTR only. */
        THREE_PRIME_UTR,
        /** The event covers the gene's 3' end, within its last exon only. */
        THREE_PRIME_LAST_EXON,
        /** The event covers the gene's 3' end including exons before the last. */
        THREE_PRIME_MULTIPLE_EXONS,
        /** One breakpoint lies within the gene, but its components are not known. */
        PARTIAL
    }

    private final String gene;
    private final OverlapType type;

    public HiGeneOverlap(String gene, OverlapType type) {
        this.gene = gene;
        this.type = type;
    }

    public String getGene() {
        return gene;
    }

    public OverlapType getType() {
        return type;
    }

    /** True when exactly one breakpoint lies within the gene. */
    public boolean isPartial() {
        // The FIVE_PRIME_*, THREE_PRIME_* and PARTIAL types count as partial.
        return type != OverlapType.COMPLETE && type != OverlapType.INTRAGENIC;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is gene plus type, so a set may hold the same gene under two types.
        return o instanceof HiGeneOverlap && gene.equals(((HiGeneOverlap) o).gene) && type == ((HiGeneOverlap) o).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(gene, type);
    }

    @Override
    public String toString() {
        return gene + " (" + type + ")";
    }
}
