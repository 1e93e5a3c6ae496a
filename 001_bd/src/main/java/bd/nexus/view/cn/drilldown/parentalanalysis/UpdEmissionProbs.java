/*
 * Builds a fixed, read-only table that maps each mother, father and proband probe genotype
 * combination to five probabilities, one per UPD state: normal, isodisomy from mother or father,
 * and heterodisomy from mother or father. The table is filled once during class initialisation by
 * calling addTrioProb for each row. addTrioProb wraps the three genotypes in a TrioGt keyed on a
 * ParentsGt and refuses a key that is already present. EmissionProb is an immutable value holder
 * with value-based equality, and UpdState reads one of its five doubles through a getter when
 * scoring a trio probe.
 */
package bd.nexus.view.cn.drilldown.parentalanalysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Emission probabilities for each UPD state, based on the trio of
 * probe genotypes.
 */
class UpdEmissionProbs {
    /**
     * One row of the table. Values are read by getter, not by position, so the constructor order
     * (normal, iso mother, iso father, het mother, het father) must match the argument order
     * addTrioProb passes.
     */
    static final class EmissionProb {
        private final double normal;
        private final double isoUpdMother;
        private final double isoUpdFather;
        private final double hetUpdMother;
        private final double hetUpdFather;

        public EmissionProb(double normal, double isoUpdMother, double isoUpdFather, double hetUpdMother, double hetUpdFather) {
            this.normal = normal;
            this.isoUpdMother = isoUpdMother;
            this.isoUpdFather = isoUpdFather;
            this.hetUpdMother = hetUpdMother;
            this.hetUpdFather = hetUpdFather;
        }

        public double getNormal() {
            return this.normal;
        }

        public double getIsoUpdMother() {
            return this.isoUpdMother;
        }

        public double getIsoUpdFather() {
            return this.isoUpdFather;
        }

        public double getHetUpdMother() {
            return this.hetUpdMother;
        }

        public double getHetUpdFather() {
            return this.hetUpdFather;
        }

        @Override
        public boolean equals(Object o) {
            // Fields are compared with Double.compare rather than ==, so NaN equals NaN and 0.0
            // differs from -0.0, which keeps equals consistent with hashCode's use of
            // doubleToLongBits.
            if (o == this) return true;
            if (!(o instanceof EmissionProb)) return false;
            final EmissionProb other = (EmissionProb) o;
            if (Double.compare(this.getNormal(), other.getNormal()) != 0) return false;
            if (Double.compare(this.getIsoUpdMother(), other.getIsoUpdMother()) != 0) return false;
            if (Double.compare(this.getIsoUpdFather(), other.getIsoUpdFather()) != 0) return false;
            if (Double.compare(this.getHetUpdMother(), other.getHetUpdMother()) != 0) return false;
            if (Double.compare(this.getHetUpdFather(), other.getHetUpdFather()) != 0) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $normal = Double.doubleToLongBits(this.getNormal());
            // Folds each 64-bit pattern into an int by XORing its high and low halves; for 1.0 the
            // bits 0x3FF0000000000000 give 0x3FF00000.
            result = result * PRIME + (int) ($normal >>> 32 ^ $normal);
            final long $isoUpdMother = Double.doubleToLongBits(this.getIsoUpdMother());
            result = result * PRIME + (int) ($isoUpdMother >>> 32 ^ $isoUpdMother);
            final long $isoUpdFather = Double.doubleToLongBits(this.getIsoUpdFather());
            result = result * PRIME + (int) ($isoUpdFather >>> 32 ^ $isoUpdFather);
            final long $hetUpdMother = Double.doubleToLongBits(this.getHetUpdMother());
            result = result * PRIME + (int) ($hetUpdMother >>> 32 ^ $hetUpdMother);
            final long $hetUpdFather = Double.doubleToLongBits(this.getHetUpdFather());
            result = result * PRIME + (int) ($hetUpdFather >>> 32 ^ $hetUpdFather);
            return result;
        }

        @Override
        public String toString() {
            return "UpdEmissionProbs.EmissionProb(normal=" + this.getNormal() + ", isoUpdMother=" + this.getIsoUpdMother() + ", isoUpdFather=" + this.getIsoUpdFather() + ", hetUpdMother=" + this.getHetUpdMother() + ", hetUpdFather=" + this.getHetUpdFather() + ")";
        }
    }

    /**
     * Built during class initialisation. If a duplicate row threw in addTrioProb, the error would
     * surface as ExceptionInInitializerError on first use of the class.
     */
    static final Map<TrioGt, EmissionProb> PROB_PROBAND_GIVEN_PARENTS = createProbProbandGivenParents();

    private static Map<TrioGt, EmissionProb> createProbProbandGivenParents() {
        // Capacity 27 is the count of trios: three genotypes for each of three people, the same
        // 3^3 that UpdState passes as nPossibleTrios.
        final Map<TrioGt, EmissionProb> probMap = new HashMap<>(27);
        // Each row gives mother, father and proband genotype, then the normal, iso mother, iso
        // father, het mother and het father values. For example, the row mother AA, father AB,
        // proband AA yields 0.5 for NORMAL, 1.0 for ISO_UPD_MOTHER and 0.0 for HETERO_UPD_FATHER.
        // Some rows, such as AA, AA, AB, are zero in every state.
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AA, 1.0, 1.0, 1.0, 1.0, 1.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.AB, 0.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AA, ProbeGt.BB, 0.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AA, 0.5, 1.0, 0.5, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.AB, 0.5, 0.0, 0.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.AB, ProbeGt.BB, 0.0, 0.0, 0.5, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AA, 0.0, 1.0, 0.0, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.AB, 1.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AA, ProbeGt.BB, ProbeGt.BB, 0.0, 0.0, 1.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AA, 0.5, 0.5, 1.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.AB, 0.5, 0.0, 0.0, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AA, ProbeGt.BB, 0.0, 0.5, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AA, 0.25, 0.5, 0.5, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.AB, 0.5, 0.0, 0.0, 1.0, 1.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.AB, ProbeGt.BB, 0.25, 0.5, 0.5, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AA, 0.0, 0.5, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.AB, 0.5, 0.0, 0.0, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.AB, ProbeGt.BB, ProbeGt.BB, 0.5, 0.5, 1.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AA, 0.0, 0.0, 1.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.AB, 1.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AA, ProbeGt.BB, 0.0, 1.0, 0.0, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AA, 0.0, 0.0, 0.5, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.AB, 0.5, 0.0, 0.0, 0.0, 1.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.AB, ProbeGt.BB, 0.5, 1.0, 0.5, 1.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AA, 0.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.AB, 0.0, 0.0, 0.0, 0.0, 0.0);
        addTrioProb(probMap, ProbeGt.BB, ProbeGt.BB, ProbeGt.BB, 1.0, 1.0, 1.0, 1.0, 1.0);
        // Once wrapped, any later put on the shared table throws UnsupportedOperationException, so
        // every caller sees the same 27 rows.
        return Collections.unmodifiableMap(probMap);
    }

    /**
     * The parents go into ParentsGt in mother, father order. Swapping those two arguments in a row
     * would file its probabilities under the wrong parents.
     */
    private static void addTrioProb(
            final Map<TrioGt, EmissionProb> probMap,
            final ProbeGt motherGt,
            final ProbeGt fatherGt,
            final ProbeGt probandGt,
            final double norm,
            final double isoMo,
            final double isoFa,
            final double hetMo,
            final double hetFa) {
        final TrioGt trioGt = new TrioGt(new ParentsGt(motherGt, fatherGt), probandGt);
        final EmissionProb emissionProb = new EmissionProb(norm, isoMo, isoFa, hetMo, hetFa);
        // Map.put returns the earlier value for a key, so a non-null result means the same trio
        // was listed twice. Throwing here stops a later row from silently overwriting an earlier
        // one.
        if (probMap.put(trioGt, emissionProb) != null) {
            throw new IllegalArgumentException("Duplicate trioGt (" + trioGt + ")");
        }
    }
}
