package bd.domainentities.core;

import scala.Tuple4;

/**
 * Reads a sample type's factor descriptions ({@link SampleType#getFactors()}: name, type, allowed
 * values, shown on the home page).
 */
public class FactorDescriptionReadAccess {
    private final Tuple4<String, String, String[], Boolean>[] factors;

    public FactorDescriptionReadAccess(Tuple4<String, String, String[], Boolean>[] factors) {
        this.factors = factors;
    }

    /** The values the factor may take; none for a free-text or unknown factor. */
    public String[] getFactorValues(String factorName) {
        for (Tuple4<String, String, String[], Boolean> f : factors) {
            // The first factor whose name matches exactly, case included, is used.
            if (f._1().equals(factorName)) {
                // A copy, so a caller changing the returned array leaves the stored allowed values
                // unchanged.
                return f._3().clone();
            }
        }
        return new String[0];
    }
}
