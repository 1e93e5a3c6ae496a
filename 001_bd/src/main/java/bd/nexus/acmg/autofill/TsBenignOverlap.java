package bd.nexus.acmg.autofill;

/**
 * How a copy-number gain relates to the established benign copy-number gains it overlaps, the most
 * benign relation found.
 */
public class TsBenignOverlap {

    /** Ordered from the most to the least benign. */
    public enum Relation {
        /** Same gene content as the benign gain. */
        IDENTICAL_GENE_CONTENT,
        /** Within the benign gain, breakpoints not in protein-coding genes. */
        SMALLER_NOT_INTERRUPTING,
        /** Contains the benign gain and no further protein-coding genes. */
        LARGER_NO_ADDITIONAL_CODING,
        /** Within the benign gain, a breakpoint possibly in a protein-coding gene. */
        SMALLER_INTERRUPTING,
        /** Overlaps the benign gain and includes further genomic material. */
        OVERLAPS_ADDITIONAL,
        /** No benign gain overlapped. */
        NONE
    }

    private final Relation relation;
    private final String benignRegion;

    /**
     * The calculator passes a null region only with NONE.
     */
    public TsBenignOverlap(Relation relation, String benignRegion) {
        this.relation = relation;
        this.benignRegion = benignRegion;
    }

    public Relation getRelation() {
        return relation;
    }

    /** The benign gain the relation is with; null for NONE. */
    public String getBenignRegion() {
        return benignRegion;
    }
}
