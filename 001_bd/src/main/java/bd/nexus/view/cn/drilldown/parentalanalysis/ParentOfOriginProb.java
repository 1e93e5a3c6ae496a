/*
 * Holds a maternal and a paternal probability as an immutable value, with its equality, hashing
 * and text form written out in full.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import lombok.Value;

@Value
class ParentOfOriginProb {
    double maternal;
    double paternal;

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ParentOfOriginProb)) return false;
        final ParentOfOriginProb other = (ParentOfOriginProb) o;
        // Double.compare, unlike ==, treats NaN as equal to itself and 0.0 as unequal to -0.0.
        if (Double.compare(this.getMaternal(), other.getMaternal()) != 0) return false;
        if (Double.compare(this.getPaternal(), other.getPaternal()) != 0) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $maternal = Double.doubleToLongBits(this.getMaternal());
        // Folds each double's 64 bits into 32 by XOR of its high and low halves, so equal values
        // hash alike.
        result = result * PRIME + (int) ($maternal >>> 32 ^ $maternal);
        final long $paternal = Double.doubleToLongBits(this.getPaternal());
        result = result * PRIME + (int) ($paternal >>> 32 ^ $paternal);
        return result;
    }

    @Override
    public String toString() {
        return "ParentOfOriginProb(maternal=" + this.getMaternal() + ", paternal=" + this.getPaternal() + ")";
    }
}
