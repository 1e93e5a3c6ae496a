/*
 * Wraps an HrdConfig and formats each of its six size settings, which are in bases, as megabases
 * for display.
 */
package bd.nexus.operations.hrd;

import java.text.DecimalFormat;

/**
 * The HRD settings a sample's scores were computed with, with their display forms
 * (e.g. 10000000 bases shows as "10 Mb").
 */
public class HrdProcessingParameters {
    /**
     * Up to three decimals with trailing zeros dropped, so 3000000 bases shows as "3" and 1234567
     * as "1.235".
     */
    private static final DecimalFormat MB_FORMAT = new DecimalFormat("0.###");

    private final HrdConfig config;

    public HrdProcessingParameters(HrdConfig config) {
        this.config = config;
    }

    public HrdConfig getConfig() {
        return config;
    }

    public String lstMinSizeDisplayName() {
        return "Minimum LST segment size";
    }

    public String getDisplayMinLstSegmentSize() {
        return megabases(config.getLstMinSegmentSize());
    }

    public String getDisplayMaxLstGapSize() {
        return megabases(config.getLstMaxGapSize());
    }

    public String getDisplayMinLohEventSize() {
        return megabases(config.getLohMinEventSize());
    }

    public String getDisplayMaxLohGapSize() {
        return megabases(config.getLohMaxGapSize());
    }

    public String getDisplayMinTaiEventSize() {
        return megabases(config.getTaiMinEventSize());
    }

    public String getDisplayMaxTaiGapSize() {
        return megabases(config.getTaiMaxGapSize());
    }

    private static String megabases(int bases) {
        // DecimalFormat is not thread-safe, so the shared instance is locked while formatting.
        synchronized (MB_FORMAT) {
            // For example, 15000000 bases becomes 15.0 before formatting and is shown as "15 Mb".
            return MB_FORMAT.format(bases / 1_000_000.0) + " Mb";
        }
    }
}
