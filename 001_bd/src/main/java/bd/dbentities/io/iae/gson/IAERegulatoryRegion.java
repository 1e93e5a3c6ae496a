package bd.dbentities.io.iae.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A regulatory region the variant falls in ("regulatoryRegions" entry): its Ensembl id, type
 * (promoter, enhancer, ...) and the consequences of the variant on it.
 */
public class IAERegulatoryRegion {

    private String id;
    private String type;
    /**
     * Field name and JSON key are singular but hold a list of terms.
     */
    private List<String> consequence;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /** The consequence terms; empty when none were given. */
    public List<String> getConsequence() {
        // Stores the new list, so additions through this getter stay with the region.
        if (consequence == null) {
            consequence = new ArrayList<>();
        }
        return consequence;
    }
}
