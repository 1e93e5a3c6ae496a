/*
 * A background worker builds a PhenotypePanelState for a phenotype map and threshold. The build
 * step reruns the shared significance calculator only when the phenotypes differ from those it
 * last used. It then reads the calculator's Fisher p-values for the threshold and attaches
 * per-gene phenotype relationship info. The state, or any RuntimeException, is passed on to the
 * manager.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.panels.SAPInfo;
import bd.nexus.admin.panels.SAPPhenotypes;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.sap.GroupedPhenotypeGeneSigCalculator;
import bd.nexus.view.cn.drilldown.phenotype.PhenotypeSignificanceInfoProvider;
import bd.uiutil.BdProgresslessWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Small worker that checks whether the sample phenotypes have changed, recalculates when necessary, and builds the final state
 * container.
 */
class PhenotypeCalculationWorker extends BdProgresslessWorker<PhenotypePanelState> {
	final private PhenotypeCalculationManager manager;
	final private Map<String, Integer> phenotypes;
	final private double threshold;
	/**
	 * This calculator is shared, and the build step mutates it when the phenotypes change.
	 */
	final private GroupedPhenotypeGeneSigCalculator geneSignificanceCalculator;
	final private HPOAccessor hpoAcc;
	
	PhenotypeCalculationWorker(PhenotypeCalculationManager manager, Map<String, Integer> phenotypes, 
					double threshold, GroupedPhenotypeGeneSigCalculator geneSignificanceCalculator, HPOAccessor hpoAcc) {
		this.manager = manager;
		// The copy keeps later changes to the caller's map out of the comparison and the resulting
		// state.
		this.phenotypes = new HashMap<>(phenotypes);
		this.threshold = threshold;
		this.geneSignificanceCalculator = geneSignificanceCalculator;
		this.hpoAcc = hpoAcc;
	}
	
	@Override
	protected PhenotypePanelState build() {
		// Map equality compares terms and their values, so the same terms with different values
		// still force a recalculation.
		boolean recalculateSap = !phenotypes.equals(geneSignificanceCalculator.getSamplePhenotypes());
		if (recalculateSap) {
			geneSignificanceCalculator.updateSamplePhenotypeExpressivity(phenotypes);
			geneSignificanceCalculator.calcAllGenes();
		}
		
		// P-values are read on every run, so a run where only the threshold changed reuses the
		// existing calculation.
		Map<String, Double> pValues = geneSignificanceCalculator.getFisherValues(threshold);
		Map<String, SAPInfo> sapInfos = calculateSapInfos(pValues, geneSignificanceCalculator);
		
		return new PhenotypePanelState(phenotypes, threshold, pValues, sapInfos);
	}
	
	@Override
	protected void use(PhenotypePanelState state) {
		manager.calculationFinished(state);
	}
	
	@Override
	protected void failed(RuntimeException rte) {
		manager.calculationFailed(rte);
	}
	
	private Map<String, SAPInfo> calculateSapInfos(Map<String, Double> pValues, GroupedPhenotypeGeneSigCalculator geneSignificanceCalculator) {
		// The helper reads the calculator's state as it is after any recalculation above.
		PhenotypeSignificanceInfoProvider tooltipHelper = new PhenotypeSignificanceInfoProvider(geneSignificanceCalculator, hpoAcc);
		HashMap<String, SAPInfo> recalculatedSapInfos = new HashMap<>(pValues.size());
		// Each gene with a p-value gets exactly one SAPInfo, so the two maps share keys.
		for (Map.Entry<String, Double> entry : pValues.entrySet()) {
			String g = entry.getKey();
			Double p = entry.getValue();
			SAPPhenotypes sapPhenotypes = tooltipHelper.buildGeneRelationshipInfo(g);		
			recalculatedSapInfos.put(g, new SAPInfo(p, sapPhenotypes));
		}
		return recalculatedSapInfos;
	}
}
