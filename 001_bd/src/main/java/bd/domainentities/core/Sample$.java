package bd.domainentities.core;

import bd.dbentities.DomainConstants$;

/**
 * The names of the built-in sample attributes (factors) and related constants.
 */
public final class Sample$ {
    /**
     * The single instance; the static forwarders on Sample read every name through it.
     */
    public static final Sample$ MODULE$ = new Sample$();

    private Sample$() {
    }

    public String DISPLAY_NAME() {
        // Taken from DomainConstants so the key matches the one the store layer uses for the same
        // factor.
        return DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME();
    }

    public String GENDER() {
        return DomainConstants$.MODULE$.SAMPLE_GENDER();
    }

    public String CONTROL_GENDER() {
        return "Control Gender";
    }

    public String PHENOTYPES() {
        return "Phenotypes";
    }

    public String CANCER_WHO() {
        return "Cancer Type (WHO)";
    }

    public String CANCER_ONCOTREE() {
        return "Cancer Type (OncoTree)";
    }

    public String ISCN() {
        return "ISCN";
    }

    public String NOTES() {
        return "Notes";
    }

    public String REFERENCES() {
        return "References";
    }

    public String SAMPLE_INTERPRETATION() {
        return "Sample Interpretation";
    }

    /** The factor naming the Word report generated for the sample. */
    public String WORD_REPORT_FILE_NAME() {
        return "Word Report File Name";
    }

    /** The value of a gender factor when the gender is not known. */
    public String UNSPECIFIED() {
        return "Unspecified";
    }

    /** The workflow stage of a signed-off sample. */
    public String LOCKED() {
        return "Locked";
    }

    /** The attribute naming who locked the sample. */
    public String LOCKED_BY() {
        // The same key StagableEntity uses, so locking and staging records share one attribute
        // name.
        return StagableEntity$.MODULE$.LOCKED_BY();
    }

    /** The percentage of the genome in absence of heterozygosity from which it is highlighted. */
    public float PRCT_AOH_TRHESHOLD() {
        // A percentage, not a fraction: 5.0f means 5% of the genome, for example 150 Mb of 3000
        // Mb.
        return 5.0f;
    }
}
