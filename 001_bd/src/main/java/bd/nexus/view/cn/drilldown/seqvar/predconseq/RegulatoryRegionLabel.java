/*
 * Holds a regulatory-region consequence label whose ordering, equality and hash depend only on its
 * ordinal. The text and interestLevel fields play no part in comparisons.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

public class RegulatoryRegionLabel implements Comparable<RegulatoryRegionLabel> {

    public final SeqVarInterestLevels.InterestLevel interestLevel;
    public final int ordinal;
    public final String text;

    RegulatoryRegionLabel(SeqVarInterestLevels.InterestLevel interestLevel, int ordinal, String text) {
        this.interestLevel = interestLevel;
        this.ordinal = ordinal;
        this.text = text;
    }

    @Override
    public int compareTo(RegulatoryRegionLabel that) {
        // Plain subtraction. For example, ordinal 2 against the -1 placeholder used for
        // "no_consequences" gives 3, so the placeholder sorts lowest.
        return this.ordinal - that.ordinal;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RegulatoryRegionLabel) {
            RegulatoryRegionLabel other = (RegulatoryRegionLabel) obj;
            // Equality uses only the ordinal, so labels with different text can be equal.
            return this.compareTo(other) == 0;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Returning the ordinal keeps the hash consistent with equals.
        return ordinal;
    }
}
