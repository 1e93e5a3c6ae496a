package bd.dbentities.io.iae.gson;

import java.util.EnumMap;
import java.util.Map;

/**
 * A variant's population frequencies and read fraction in percent (the annotation holds
 * fractions), for display and for filters whose thresholds are percentages.
 */
public class IAEVariantPercentages {

    private final IAEVariant variant;

    public IAEVariantPercentages(IAEVariant variant) {
        this.variant = variant;
    }

    /**
     * Works on a copy, so the variant's own fractions stay as they are. For example, 0.0123
     * becomes 1.23.
     */
    private static <K extends Enum<K>> EnumMap<K, Double> toPercent(EnumMap<K, Double> fractions) {
        EnumMap<K, Double> result = new EnumMap<>(fractions);
        for (Map.Entry<K, Double> e : result.entrySet()) {
            e.setValue(e.getValue() * 100.0);
        }
        return result;
    }

    public EnumMap<IAEOneKg.FrequencyField, Double> getOneKgFrequencies() {
        // Every call builds a new map, so changing the result does not change the variant.
        return toPercent(variant.getOneKg().getFrequencies());
    }

    public EnumMap<IAEEvs.FrequencyField, Double> getEvsFrequencies() {
        return toPercent(variant.getEvs().getEvsFrequencies());
    }

    public EnumMap<IAEExAC.FrequencyField, Double> getExacFrequencies() {
        return toPercent(variant.getExac().getExacFrequencies());
    }

    public EnumMap<IAEGnomADFreqField, Double> getGnomadFrequencies() {
        return toPercent(variant.getGnomad().getGnomadFrequencies());
    }

    public EnumMap<IAEGnomADFreqField, Double> getGnomadExomeFrequencies() {
        return toPercent(variant.getGnomadExome().getGnomadFrequencies());
    }

    /** The share of reads showing the alternate allele in percent, null when not known. */
    public Double getReadFraction() {
        Double fraction = variant.getReadFraction();
        // A null stays null instead of being unboxed, so an unknown fraction never becomes 0.
        return fraction == null ? null : fraction * 100.0;
    }
}
