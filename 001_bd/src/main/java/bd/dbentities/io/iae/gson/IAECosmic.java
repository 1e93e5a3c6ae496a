/*
 * Holds one COSMIC entry that Gson fills from JSON. A field is null when its key is missing, and
 * the has methods tell that case apart from a real value. The studies list is created when it is
 * first read, so callers never receive null.
 */
package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A COSMIC record at the variant's position ("cosmic" entry).
 */
public class IAECosmic {

    private String id;
    private Boolean isAlleleSpecific;
    private String refAllele;
    private String altAllele;
    private String gene;
    private Long sampleCount;
    private List<IAECosmicStudy> studies;

    public String getId() {
        return id;
    }

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    public Boolean getIsAlleleSpecific() {
        return isAlleleSpecific;
    }

    public boolean hasIsAlleleSpecific() {
        return isAlleleSpecific != null;
    }

    public String getRefAllele() {
        return refAllele;
    }

    public String getAltAllele() {
        return altAllele;
    }

    public String getGene() {
        return gene;
    }

    public Long getSampleCount() {
        return sampleCount;
    }

    public boolean hasSampleCount() {
        return sampleCount != null;
    }

    /** The studies; empty when none were given. */
    public List<IAECosmicStudy> getStudies() {
        // The empty list is stored in the field, so each later call returns the same list, and
        // items added to it are kept.
        if (studies == null) {
            studies = new ArrayList<>();
        }
        return studies;
    }
}
