package bd.dbentities.io.iae.gson;

/**
 * A COSMIC study reporting the mutation ("studies" entry of a COSMIC record).
 */
public class IAECosmicStudy {

    private Long id;
    private String histology;
    private String primarySite;

    public Long getId() {
        return id;
    }

    /**
     * Separates a study that has no id from one whose id is zero.
     */
    public boolean hasId() {
        return id != null;
    }

    public String getHistology() {
        return histology;
    }

    public String getPrimarySite() {
        return primarySite;
    }
}
