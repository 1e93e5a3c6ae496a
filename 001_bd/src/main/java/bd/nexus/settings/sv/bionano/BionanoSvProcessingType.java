package bd.nexus.settings.sv.bionano;

/**
 * The SV data type of OGM samples: SVs called by Bionano Access, delivered as VCF.
 */
public final class BionanoSvProcessingType {
    /**
     * Never instantiated; only the name is used.
     */
    private BionanoSvProcessingType() {
    }

    /**
     * The name identifying this SV data type.
     */
    public static String NAME() {
        return "Bionano SV";
    }
}
