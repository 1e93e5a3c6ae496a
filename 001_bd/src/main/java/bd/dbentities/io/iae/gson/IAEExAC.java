package bd.dbentities.io.iae.gson;

import java.util.EnumMap;

/**
 * ExAC allele frequencies of the variant's alternate allele ("exac"), per population, as
 * fractions, with the coverage.
 */
public class IAEExAC {

    /** The populations with a frequency. */
    public enum FrequencyField {
        ALL, AFR, AMR, EAS, FIN, NFE, OTH, SAS
    }

    private Integer coverage;
    /**
     * Field names match the JSON keys ("allAf", "afrAf", ...). Each needs a FrequencyField
     * constant and a case below, or the population is never reported.
     */
    private Double allAf;
    private Double afrAf;
    private Double amrAf;
    private Double easAf;
    private Double finAf;
    private Double nfeAf;
    private Double othAf;
    private Double sasAf;

    /** The population's frequency, null when not known. */
    public Double getFrequencyField(FrequencyField field) {
        switch (field) {
            case ALL:
                return allAf;
            case AFR:
                return afrAf;
            case AMR:
                return amrAf;
            case EAS:
                return easAf;
            case FIN:
                return finAf;
            case NFE:
                return nfeAf;
            case OTH:
                return othAf;
            case SAS:
                return sasAf;
            default:
                // Reached only by a constant added to the enum without a case. It fails rather
                // than returning null, which would look like a missing frequency.
                throw new IllegalArgumentException(field.name());
        }
    }

    /** The known frequencies by population; empty when there are none. */
    public EnumMap<FrequencyField, Double> getExacFrequencies() {
        // EnumMap iterates in enum order, so ALL comes first.
        return Frequencies.known(FrequencyField.class, this::getFrequencyField);
    }
}
