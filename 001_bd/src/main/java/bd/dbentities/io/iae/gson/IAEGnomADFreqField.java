package bd.dbentities.io.iae.gson;

/**
 * The gnomAD populations. {@link #key()} is the prefix of the population's fields in the
 * annotation JSON ("afrAf", "afrAc", ...).
 */
public enum IAEGnomADFreqField {
    /**
     * Keys are the lower-case prefixes of the JSON member names. Changing one breaks every lookup
     * for that population.
     */
    ALL("all"),
    AFR("afr"),
    AMR("amr"),
    ASJ("asj"),
    EAS("eas"),
    FIN("fin"),
    NFE("nfe"),
    OTH("oth"),
    SAS("sas");

    private final String key;

    IAEGnomADFreqField(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }
}
