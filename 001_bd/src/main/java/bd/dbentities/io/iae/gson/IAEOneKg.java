package bd.dbentities.io.iae.gson;

import java.util.EnumMap;

/**
 * 1000 Genomes Project allele frequencies of the variant's alternate allele ("oneKg"), per super
 * population, as fractions.
 */
public class IAEOneKg {

    /** The populations with a frequency. */
    public enum FrequencyField {
        ALL, AFR, AMR, EAS, EUR, SAS
    }

    private String ancestralAllele;
    /**
     * Each Af field needs a FrequencyField constant and a switch case. The enum order is the order
     * of the map from getFrequencies.
     */
    private Double allAf;
    private Double afrAf;
    private Double amrAf;
    private Double easAf;
    private Double eurAf;
    private Double sasAf;

    public String getAncestralAllele() {
        return ancestralAllele;
    }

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
            case EUR:
                return eurAf;
            case SAS:
                return sasAf;
            default:
                // Reached only by a constant added without a case. It fails rather than passing as
                // a population with no data.
                throw new IllegalArgumentException(field.name());
        }
    }

    /** The known frequencies by population; empty when there are none. */
    public EnumMap<FrequencyField, Double> getFrequencies() {
        return Frequencies.known(FrequencyField.class, this::getFrequencyField);
    }
}
