package bd.nexus.msbam;

/**
 * Settings of the multiscale BAM processing that the client shows.
 */
public final class MsBamConfig {
    /**
     * Only holds nested types and is never instantiated.
     */
    private MsBamConfig() {
    }

    /**
     * Read checks applied in stringent mode; each counts the reads it rejects under its key in the
     * sample's BAM processing statistics.
     */
    public enum StringentReadCheck {
        /**
         * processingStatsKey must match the key the rejected-read count is stored under.
         * displayString is only the label shown, so the two can change independently.
         */
        LOW_MAPPING_QUALITY("Low Mapping Quality Reads", "lowMappingQualityReads"),
        NOT_PROPERLY_PAIRED("Not Properly Paired Reads", "notProperlyPairedReads"),
        QC_FAILED("QC Failed Reads", "qcFailedReads");

        private final String displayString;
        private final String processingStatsKey;

        StringentReadCheck(String displayString, String processingStatsKey) {
            this.displayString = displayString;
            this.processingStatsKey = processingStatsKey;
        }

        public String displayString() {
            return displayString;
        }

        public String processingStatsKey() {
            return processingStatsKey;
        }
    }
}
