package bd.nexus.view.seqvarallelefreqtree;

/**
 * The settings of the sequence variant quality and population frequency filters, by filter key: a
 * parameter name (quality, read depth, global allele frequency, ClinVar flags), a population of a
 * frequency source (1000 Genomes, EVS, ExAC, gnomAD), or a gnomAD population paired with whether
 * it is the exome part. {@link SeqVarAlleleFreqFilterModel$#paramKey} gives a key's parameter name.
 */
public interface SeqVarAlleleFreqFilterModel {

    /** Whether the settings have the filter of this key. */
    boolean keyExists(Object key);

    /** The name of the key's filter; null when there is none. */
    String getNameOrNull(Object key);

    /** The threshold of the key's filter; null when there is none. */
    Double getFilterValueOrNull(Object key);

    /** Whether the key's filter is switched on; false when there is none. */
    Boolean getFilterEnabledOrFalse(Object key);

    /**
     * Sets the threshold of the key's filter.
     */
    void setFilterValue(Object key, Double value);

    /**
     * Switches the key's filter on or off; for a filter without a threshold see setBooleanValue.
     */
    void setFilterEnabled(Object key, Boolean enabled);

    /** Sets a filter that has no threshold (it is only on or off). */
    void setBooleanValue(Object key, Boolean value);
}
