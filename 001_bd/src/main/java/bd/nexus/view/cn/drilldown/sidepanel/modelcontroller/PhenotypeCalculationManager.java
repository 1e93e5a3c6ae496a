/*
 * Receives the outcome of a phenotype calculation: the finished state or its runtime failure.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

interface PhenotypeCalculationManager {
	void calculationFinished(PhenotypePanelState state);
	void calculationFailed(RuntimeException rte);
}
