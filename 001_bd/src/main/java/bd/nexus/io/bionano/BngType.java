package bd.nexus.io.bionano;

/**
 * Structural variant types as Bionano (OGM) calls them.
 */
public enum BngType {
    INSERTION,
    DELETION,
    INVERTED_DUPLICATION,
    TANDEM_DUPLICATION,
    PAIRED_INVERSION,
    UNPAIRED_INVERSION,
    INTERCHR_TRANSLOCATION,
    INTRACHR_FUSION,
    GAIN,
    LOSS,
    UNDEFINED;

    /**
     * Types whose break ends may interrupt genes: the genes near each break end matter, not only
     * those in the region between them.
     */
    public static boolean isGeneDisruptionEventType(BngType type) {
        // Every type not listed returns false, including UNDEFINED. A null type makes the switch
        // throw NullPointerException.
        switch (type) {
            case INVERTED_DUPLICATION:
            case PAIRED_INVERSION:
            case UNPAIRED_INVERSION:
            case INTERCHR_TRANSLOCATION:
            case INTRACHR_FUSION:
                return true;
            default:
                return false;
        }
    }
}
