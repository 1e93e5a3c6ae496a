package bd.nexus.io.sv;

/**
 * Allele counts of an SV call's genotype, e.g. 0/1 gives one ref and one alt allele, ./1 one
 * missing and one alt.
 */
public class SvGenotypeInfo {
    private final int refAlleleCount;
    private final int altAlleleCount;
    private final int missingAlleleCount;

    /**
     * The counts are stored as given, with no check that they add up. SvEventsCodec reads them
     * from the "ref", "alt" and "missing" keys.
     */
    public SvGenotypeInfo(int refAlleleCount, int altAlleleCount, int missingAlleleCount) {
        this.refAlleleCount = refAlleleCount;
        this.altAlleleCount = altAlleleCount;
        this.missingAlleleCount = missingAlleleCount;
    }

    public int getRefAlleleCount() {
        return refAlleleCount;
    }

    public int getAltAlleleCount() {
        return altAlleleCount;
    }

    public int getMissingAlleleCount() {
        return missingAlleleCount;
    }
}
