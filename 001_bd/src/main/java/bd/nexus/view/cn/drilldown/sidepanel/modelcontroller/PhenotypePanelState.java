package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.SAPInfo;
import bd.nexus.hpo.sap.SapProvider;

import java.util.Map;
import java.util.Optional;

import lombok.Value;

/**
 * Immutable value holder, so equality and hash code cover all four maps and the threshold.
 */
@Value
public final class PhenotypePanelState implements SapProvider {
    /** The qualitative phenotypes that the samples are associated with. */
    Map<String, Integer> phenotypes;
    /** The threshold for which the {@link #pValues} are considered valid. */
    double significanceThreshold;
    /**
     * P Values for each gene.
     */
    Map<String, Double> pValues;
    Map<String, SAPInfo> geneSapInfo;

    @Override
    public Optional<Double> getSapScore(String gene) {
        // Empty when the gene has no SAP entry; the score is the entry's pValue, not a value from
        // pValues.
        return Optional.ofNullable(geneSapInfo.get(gene)).map(sap -> sap.pValue);
    }

}
