package bd.dbentities.io.iae.gson;

/**
 * A ClinVar record matching the variant ("clinVar" entry).
 */
public class IAEClinVar {

    private String id;
    private String reviewStatus;
    private String alleleOrigin;
    private String refAllele;
    private String altAllele;
    private String phenotype;
    private String significance;
    private String lastUpdatedDate;
    private Boolean isAlleleSpecific;

    public String getId() {
        return id;
    }

    public boolean hasId() {
        // Null and "" both count as no id.
        return id != null && !id.isEmpty();
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public boolean hasReviewStatus() {
        // Null and "" both count as no review status.
        return reviewStatus != null && !reviewStatus.isEmpty();
    }

    public String getAlleleOrigin() {
        return alleleOrigin;
    }

    public String getPhenotype() {
        return phenotype;
    }

    public String getSignificance() {
        return significance;
    }

    /** True when the record is for the variant's own alternate allele; null when not stated. */
    public Boolean getIsAlleleSpecific() {
        // The Boolean wrapper keeps "not stated" (null) apart from false.
        return isAlleleSpecific;
    }
}
