package bd.nexus.admin.panels;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.SapProvider;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PhenotypePanelState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The review's phenotype based panel: the genes significantly associated with the sample's
 * phenotypes (SAP p-value at most the significance threshold), most significant first. Genes of
 * the mitochondrial genome are listed but get no region.
 */
public class GenePhenotypeSignificancePanel extends GenePanel {
    public static final String SPECIAL_PANEL_NAME = "Phenotype Based Panel";
    /** The significance threshold until the user sets one. */
    public static final double DEFAULT_SIGNIFICANCE_THRESHOLD = 0.05;

    private final HPOAccessor hpoAcc;
    private final Set<String> mitoGenes;
    private PhenotypePanelState state;

    public GenePhenotypeSignificancePanel(HPOAccessor hpoAcc, List<String> mitoGenes) {
        super(SPECIAL_PANEL_NAME);
        this.hpoAcc = hpoAcc;
        this.mitoGenes = new HashSet<>(mitoGenes);
        // Until setState is called there are no p-values, so the panel has no rows and uses the
        // default threshold.
        this.state = new PhenotypePanelState(Collections.emptyMap(), DEFAULT_SIGNIFICANCE_THRESHOLD,
                Collections.emptyMap(), Collections.emptyMap());
    }

    /**
     * Takes the results of a phenotype calculation: the panel's genes become the significant ones.
     */
    public void setState(PhenotypePanelState state) {
        this.state = state;
        List<Map.Entry<String, Double>> significant = new ArrayList<>();
        for (Map.Entry<String, Double> e : state.getPValues().entrySet()) {
            // Null p-values are skipped. The test is inclusive, so a p-value equal to the
            // threshold is kept.
            if (e.getValue() != null && e.getValue() <= state.getSignificanceThreshold()) {
                significant.add(e);
            }
        }
        // Sorted by ascending p-value, with ties ordered by gene name, so the order does not
        // depend on map iteration.
        significant.sort(Map.Entry.<String, Double>comparingByValue().thenComparing(Map.Entry.comparingByKey()));
        // Earlier rows are replaced, not added to.
        clearAll();
        for (Map.Entry<String, Double> e : significant) {
            String gene = e.getKey();
            addRow(mitoGenes.contains(gene) ? new MitoLoadedGenePanelRow(gene)
                    : new LoadedGenePanelRow(gene, Collections.emptyList(), 0d));
        }
    }

    public double getSignificanceThreshold() {
        return state.getSignificanceThreshold();
    }

    /** The sample phenotypes and gene scores the panel was made from. */
    public SapProvider getSapProvider() {
        return state;
    }

    /** Each scored gene's p-value and related phenotypes. */
    public Map<String, SAPInfo> getGeneSapInfo() {
        return state.getGeneSapInfo();
    }

    public HPOAccessor getHPOAcc() {
        return hpoAcc;
    }

    /**
     * Gene to tooltip: its p-value and, level by level, the phenotypes relating it to the sample's.
     */
    public Map<String, String> getTooltips() {
        Map<String, String> result = new HashMap<>();
        // Tooltips cover every scored gene, including genes above the threshold that have no row.
        for (Map.Entry<String, SAPInfo> e : state.getGeneSapInfo().entrySet()) {
            SAPInfo info = e.getValue();
            String levels = info.phenotypes.buildTooltips("<br>",
                    p -> "Level " + (p.first + 1) + ": " + String.join(", ", p.second));
            // %.3g keeps three significant digits, for example 0.012345 shows as 0.0123.
            result.put(e.getKey(), "<html>" + e.getKey() + " (p = " + String.format("%.3g", info.pValue) + ")"
                    + (levels.isEmpty() ? "" : "<br>" + levels) + "</html>");
        }
        return result;
    }

    @Override
    public String getDisplayString() {
        return SPECIAL_PANEL_NAME + " (p \u2264 " + state.getSignificanceThreshold() + ")";
    }
}
