/*
 * Derives four percentage QC metrics from a map of BAM processing counts stored as strings, and
 * exposes them as Optionals or as a map of formatted strings. Each metric starts as NaN and stays
 * NaN when its inputs are absent, so it shows up as an empty Optional or is left out of the
 * formatted map. The constructor does all the computing and the class has no setters, so the
 * values are fixed after construction. qcStatColumnNames lists the same four label constants in
 * the order that getDefinedFormattedNameValueStrings inserts them.
 */
package bd.nexus.view.cn.drilldown.sampleinfo;

import bd.domainentities.core.BAMData;
import bd.uiutil.I18nHomepageLabels;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class BamQCStats {

    /**
     * NaN means "not computed"; only calculate assigns these fields.
     */
    private double pctNonUsableReads = Double.NaN;
    private double pctInvalidReads = Double.NaN;
    private double pctLowQualityReads = Double.NaN;
    private double pctLowQualityBases = Double.NaN;


    public BamQCStats(Map<String, String> bamProcessingStats) {
        // A null or empty map leaves all four metrics at NaN.
        if (bamProcessingStats != null && !bamProcessingStats.isEmpty()) {
            calculate(bamProcessingStats);
        }
    }

    public static String[] qcStatColumnNames() {
        return new String[] {
                I18nHomepageLabels.PCT_NONUSABLE_READS,
                I18nHomepageLabels.PCT_INVALID_READS,
                I18nHomepageLabels.PCT_LOW_QUALITY_READS,
                I18nHomepageLabels.PCT_LOW_QUALITY_BASES,
        };
    }

    /**
     * For non NaN stats, will generate a {@link Map} of calculated stats as (stat description String, formatted
     * String percentage) key & values
     *
     * @param format use like String.format(format, double), e.g. "%.2f"
     * @return result of non NaN stats mapped from stat description to formatted percentage
     */
    public Map<String,String> getDefinedFormattedNameValueStrings(String format) {
        // A LinkedHashMap keeps insertion order, which matches qcStatColumnNames. Undefined stats
        // are left out instead of being given placeholders.
        LinkedHashMap<String, String> result = new LinkedHashMap<>(10);
        if (!Double.isNaN(pctNonUsableReads)) {
            result.put(I18nHomepageLabels.PCT_NONUSABLE_READS, String.format(format, pctNonUsableReads));
        }
        if (!Double.isNaN(pctInvalidReads)) {
            result.put(I18nHomepageLabels.PCT_INVALID_READS, String.format(format, pctInvalidReads));
        }
        if (!Double.isNaN(pctLowQualityReads)) {
            result.put(I18nHomepageLabels.PCT_LOW_QUALITY_READS, String.format(format, pctLowQualityReads));
        }
        if (!Double.isNaN(pctLowQualityBases)) {
            result.put(I18nHomepageLabels.PCT_LOW_QUALITY_BASES, String.format(format, pctLowQualityBases));
        }
        return result;
    }

    public Optional<Double> getPctNonUsableReads() {
        return Double.isNaN(pctNonUsableReads) ? Optional.empty() : Optional.of(pctNonUsableReads);
    }

    public Optional<Double> getPctInvalidReads() {
        return Double.isNaN(pctInvalidReads) ? Optional.empty() : Optional.of(pctInvalidReads);
    }

    public Optional<Double> getPctLowQualityReads() {
        return Double.isNaN(pctLowQualityReads) ? Optional.empty() : Optional.of(pctLowQualityReads);
    }

    public Optional<Double> getPctLowQualityBases() {
        return Double.isNaN(pctLowQualityBases) ? Optional.empty() : Optional.of(pctLowQualityBases);
    }

    /**
     * Each metric depends only on its own pair of keys, so a missing pair leaves that metric
     * undefined without affecting the others.
     */
    private void calculate(Map<String, String> bamProcessingStats) {
        String totalReads = bamProcessingStats.get(BAMData.TOTAL_READS());
        if (totalReads != null) {
            // The total is converted to double so that the divisions below are done in floating
            // point rather than integer arithmetic.
            double total = Long.parseLong(totalReads);
            String usableReads = bamProcessingStats.get(BAMData.USABLE_READS());
            String invalidReads = bamProcessingStats.get(BAMData.INVALID_READS());

            if (usableReads != null) {
                double usable =  Long.parseLong(usableReads);
                // Example: a total of 1000 with 950 usable gives 100 * (1000 - 950) / 1000 = 5.0.
                pctNonUsableReads = 100d * (total - usable) / total;
            }
            if (invalidReads != null) {
                double invalid = Long.parseLong(invalidReads);
                // Example: 20 invalid reads out of a total of 1000 gives 2.0.
                pctInvalidReads = 100d * invalid/ total;
            }
        }

        String qcMapqLt30 = bamProcessingStats.get(BAMData.QC_MAPQ_LT_30());
        String qcMapqTotal = bamProcessingStats.get(BAMData.QC_MAPQ_TOTAL());
        if (qcMapqLt30 != null && qcMapqTotal != null) {
            double lt30 = Long.parseLong(qcMapqLt30);
            double mapqTotal = Long.parseLong(qcMapqTotal);
            // The positive-denominator guard leaves the metric NaN, and so undefined, when the
            // total is zero. Example: 30 of 600 gives 5.0.
            if (mapqTotal > 0d) pctLowQualityReads = 100d * lt30/mapqTotal;
        }

        String qcBaseqLt30 = bamProcessingStats.get(BAMData.QC_BASEQ_LT_30());
        String qcBaseTotal = bamProcessingStats.get(BAMData.QC_BASEQ_TOTAL());
        if (qcBaseqLt30 != null && qcBaseTotal != null) {
            double lt30 = Long.parseLong(qcBaseqLt30);
            double qcBasesTotal = Long.parseLong(qcBaseTotal);
            // The same guard applies to bases: a zero total leaves the metric undefined.
            if (qcBasesTotal > 0d) pctLowQualityBases = 100d * lt30/qcBasesTotal;
        }

    }


}
