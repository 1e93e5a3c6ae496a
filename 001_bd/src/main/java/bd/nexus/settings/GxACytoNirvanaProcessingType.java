package bd.nexus.settings;

/**
 * The SeqVar data type of GxA Cyto samples: variants delivered as Nirvana JSON.
 */
public final class GxACytoNirvanaProcessingType {
    private GxACytoNirvanaProcessingType() {
    }

    /**
     * Matched by exact string to choose the JSON file endings and the SNV filter step.
     */
    public static String NAME() {
        return "GxA Cyto Nirvana";
    }
}
