/*
 * Forwards both static accessors to the one Modality$ instance, giving Java code its CNV and AOH
 * values.
 */
package bd.domainentities.core;

import scala.Enumeration;

/**
 * Static access to {@link Modality$}.
 */
public final class Modality {
    private Modality() {
    }

    public static Enumeration.Value CNV() {
        return Modality$.MODULE$.CNV();
    }

    public static Enumeration.Value AOH() {
        return Modality$.MODULE$.AOH();
    }
}
