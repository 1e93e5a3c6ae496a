package bd.dbentities.io.iae.gson;

import java.util.EnumMap;

/**
 * Exome Sequencing Project (EVS) allele frequencies of the variant's alternate allele ("evs"),
 * as fractions, with the coverage and the number of samples.
 */
public class IAEEvs {

    /** The populations with a frequency. */
    public enum FrequencyField {
        ALL, AFR, EUR
    }

    private Integer coverage;
    private Integer numSamples;
    /**
     * Each frequency field pairs with one FrequencyField constant. Adding a population needs the
     * field, the constant and a switch case.
     */
    private Double allAf;
    private Double afrAf;
    private Double eurAf;

    /** The population's frequency, null when not known. */
    public Double getFrequencyField(FrequencyField field) {
        switch (field) {
            case ALL:
                return allAf;
            case AFR:
                return afrAf;
            case EUR:
                return eurAf;
            default:
                // Reached only by a constant added without a case. It fails loudly rather than
                // reporting the population as unknown.
                throw new IllegalArgumentException(field.name());
        }
    }

    /** The known frequencies by population; empty when there are none. */
    public EnumMap<FrequencyField, Double> getEvsFrequencies() {
        // Populations whose frequency is null are left out.
        return Frequencies.known(FrequencyField.class, this::getFrequencyField);
    }
}
