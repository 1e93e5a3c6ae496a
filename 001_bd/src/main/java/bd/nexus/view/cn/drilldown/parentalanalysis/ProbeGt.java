/*
 * Names the genotypes a probe can take and flags which are heterozygous or homozygous; AAB and ABB
 * are neither.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

enum ProbeGt {
    AA(false, true),
    AAB(false, false),
    AB(true, false),
    ABB(false, false),
    BB(false, true);

    public static final int N_POSSIBLE_GENOTYPES = 3;

    private final boolean isHeterozygous;
    private final boolean isHomozygous;

    private ProbeGt(boolean isHeterozygous, boolean isHomozygous) {
        this.isHeterozygous = isHeterozygous;
        this.isHomozygous = isHomozygous;
    }

    boolean isHeterozygous() {
        return isHeterozygous;
    }

    boolean isHomozygous() {
        return isHomozygous;
    }

    /**
     * Maps a two-allele genotype to AA, AB or BB, so AAB and ABB never come from here. A null
     * genotype gives null, and allele order does not matter for AB. Any other letter, such as X,
     * throws IllegalArgumentException.
     */
    public static ProbeGt fromTrioAnalysisGenotype(TrioAnalysisGenotype gt) {
        ProbeGt interpretation;
        if (gt == null) {
            interpretation = null;
        } else {
            char allele1 = (char)gt.getAllele1();
            char allele2 = (char)gt.getAllele2();
            if ((allele1 == 'A' && allele2 == 'B') || (allele1 == 'B' && allele2 == 'A')) {
                interpretation = AB;
            } else if (allele1 == 'A' && allele2 == 'A') {
                interpretation = AA;
            } else if (allele1 == 'B' && allele2 == 'B') {
                interpretation = BB;
            } else {
                throw new IllegalArgumentException("Unexpected genotype (" + allele1 + "/" + allele2 + ")");
            }
        }
        return interpretation;
    }
}
