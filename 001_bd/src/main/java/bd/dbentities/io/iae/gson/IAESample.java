package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample's call at a position ("samples" entry): genotype ("0/1", "1/1", "1/2", "1", with
 * "/" or "|"), variant frequency, total depth and the depth of each allele (reference first).
 */
public class IAESample {

    /** The zygosity the genotype shows. */
    public enum Zygosity {
        HOMOZYGOUS("Homozygous"),
        HETEROZYGOUS("Heterozygous"),
        HEMIZYGOUS("Hemizygous"),
        OMIM_MATCHED("OMIM Matched"),
        UNAVAILABLE("Unavailable");

        private final String description;

        Zygosity(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Prints the display text ("OMIM Matched"), not the constant name.
            return description;
        }
    }

    private String genotype;
    private Double variantFreq;
    private Integer totalDepth;
    private List<Integer> alleleDepths;
    private Boolean failedFilter;

    public String getGenotype() {
        return genotype;
    }

    public void setGenotype(String genotype) {
        this.genotype = genotype;
    }

    public Double getVariantFreq() {
        return variantFreq;
    }

    public void setVariantFreq(Double variantFreq) {
        this.variantFreq = variantFreq;
    }

    public Integer getTotalDepth() {
        return totalDepth;
    }

    public void setTotalDepth(Integer totalDepth) {
        this.totalDepth = totalDepth;
    }

    public boolean hasTotalDepth() {
        return totalDepth != null;
    }

    /** Depth of each allele, the reference allele first; empty when not known. */
    public List<Integer> getAlleleDepths() {
        // When unset, returns a fresh list that is not stored, so additions to it are lost.
        return alleleDepths == null ? new ArrayList<>() : alleleDepths;
    }

    public void setAlleleDepths(List<Integer> alleleDepths) {
        this.alleleDepths = alleleDepths;
    }

    /**
     * The zygosity of the genotype: one non-reference allele is hemizygous, two or more equal
     * non-reference alleles homozygous, different alleles heterozygous ("0/1", "1/2"). A genotype
     * with a missing allele (".") or of reference alleles only is {@link Zygosity#UNAVAILABLE};
     * no genotype gives null.
     */
    public Zygosity getZygosity() {
        if (genotype == null || genotype.trim().isEmpty()) {
            return null;
        }
        // Either separator works, so "0|1" and "0/1" give the same alleles.
        String[] alleles = genotype.trim().split("[/|]");
        for (String a : alleles) {
            // Any missing allele makes the call unavailable, as in "./1" or "/1". Trailing empty
            // parts are dropped by split, so "1/" reads as the single allele "1".
            if (a.isEmpty() || a.equals(".")) {
                return Zygosity.UNAVAILABLE;
            }
        }
        boolean allSame = true;
        for (String a : alleles) {
            allSame &= a.equals(alleles[0]);
        }
        if (allSame) {
            // Reference-only calls such as "0/0" or "0" have no zygosity here.
            if (alleles[0].equals("0")) {
                return Zygosity.UNAVAILABLE;
            }
            // A haploid call ("1") is hemizygous; "1/1" and "2/2" are homozygous.
            return alleles.length == 1 ? Zygosity.HEMIZYGOUS : Zygosity.HOMOZYGOUS;
        }
        // Mixed alleles: reference with alternate ("0/1") or two alternates ("1/2").
        return Zygosity.HETEROZYGOUS;
    }
}
