package bd.nexus.settings;

/**
 * Names of processing-type steps and parameters that the client refers to directly.
 */
public final class StepAdapterBuilder {
    private StepAdapterBuilder() {
    }

    /**
     * The variant filter step of a SeqVar processing type.
     */
    public static String SNV_FILTER_STEP() {
        return "SeqVar Filter";
    }

    /**
     * Boolean parameter of the "Recenter Probes" step: whether users may recenter by hand.
     */
    public static String MANUAL_RECENTER() {
        return "Manual Recentering";
    }
}
