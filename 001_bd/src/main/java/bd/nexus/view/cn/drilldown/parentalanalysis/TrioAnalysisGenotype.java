/*
 * A region with two allele bytes, ordered by region and then by first and second allele; equals
 * and hashCode use the same five fields. Allele order counts, so A/B and B/A are different
 * genotypes here.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Objects;

class TrioAnalysisGenotype extends TrioAnalysisRegion implements Comparable<TrioAnalysisGenotype> {
    private final byte allele1;
    private final byte allele2;

    TrioAnalysisGenotype(int chromIndex, int start, int end, byte allele1, byte allele2) {
        super(chromIndex, start, end);
        this.allele1 = allele1;
        this.allele2 = allele2;
    }

    byte getAllele1() {
        return allele1;
    }

    byte getAllele2() {
        return allele2;
    }

    @Override
    public int compareTo(TrioAnalysisGenotype other) {
        int dif = compareRegionTo(other);
        if (dif == 0) {
            // The byte difference orders alleles by character code, so A sorts before B.
            dif = allele1 - other.allele1;
            if (dif == 0) {
                dif = allele2 - other.allele2;
            }
        }
        return dif;
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another type gives false; a genotype goes to the overload, which compares the
        // region and both alleles.
        return (obj instanceof TrioAnalysisGenotype && equals((TrioAnalysisGenotype) obj));
    }
    boolean equals(TrioAnalysisGenotype other) {
        return (equalsRegion(other) && allele1 == other.allele1 && allele2 == other.allele2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chromIndex, start, end, allele1, allele2);
    }

    boolean contains(byte allele) {
        return allele == allele1 || allele == allele2;
    }

    boolean isHomozygous() {
        return allele1 == allele2;
    }
    boolean isHeterozygous() {
        return allele1 != allele2;
    }
}
