package bd.domainentities.core;

import scala.Enumeration;

/**
 * The data modality a stored knowledge-base profile genome belongs to.
 */
public final class Modality$ extends Enumeration {
    public static final Modality$ MODULE$ = new Modality$();

    /**
     * Values are numbered in declaration order, CNV 0 and AOH 1, so reordering them changes their
     * ids.
     */
    private final Enumeration.Value CNV = Value("CNV");
    private final Enumeration.Value AOH = Value("AOH");

    private Modality$() {
    }

    public Enumeration.Value CNV() {
        return CNV;
    }

    public Enumeration.Value AOH() {
        return AOH;
    }
}
