package bd.nexus.admin.panels;

/**
 * A gene's significance for the sample's phenotypes: its p-value and the phenotypes relating it to
 * them.
 */
public class SAPInfo {
    /**
     * Compared inclusively against the panel's significance threshold.
     */
    public final double pValue;
    public final SAPPhenotypes phenotypes;

    public SAPInfo(double pValue, SAPPhenotypes phenotypes) {
        this.pValue = pValue;
        this.phenotypes = phenotypes;
    }
}
