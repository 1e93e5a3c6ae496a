package bd.nexus.view.sv.callmodel;

/**
 * Qualitative SV zygosity.
 *
 */
public enum SvZygosity {

    /** Qualitative value for homozygous. */
    HOMOZYGOUS,

    /** Qualitative value for heterozygous. */
    HETEROZYGOUS,

    /** Qualitative value for hemizygous. */
    HEMIZYGOUS,

    /** Qualitative value for unknown or unavailable. */
    UNAVAILABLE;

    /**
     * Prints lower-case name.
     *
     * @return lower-case name
     */
    @Override
    public String toString() {
        // Lower-case names appear in the deletion genotype error messages, for example
        // "unavailable". Callers comparing against name() must not use this method.
        return name().toLowerCase();
    }

}
