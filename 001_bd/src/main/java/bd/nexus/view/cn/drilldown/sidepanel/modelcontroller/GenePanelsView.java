package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import java.util.Map;

/**
 * Receives all notifications from GenePanelController; the controller calls every registered view
 * in registration order.
 */
public interface GenePanelsView {
	/**
	 * Inits the view to be as for the given model.
	 * @param panelsModel 
	 */
	public void acceptInitialModel(ViewablePanelsModel panelsModel);
	
	/**
	 * Updates view to account for some panel being selected; as such this is semantically a 
	 * rather extreme change that essentially throws out the perhaps-dynamic view components and  
	 * re-initializes them to be appropriate for the new panel.
	 * 
	 * @param panelsModel
	 */
	public void selectedPanelChanged(ViewablePanelsModel panelsModel);
	
	/**
	 * Updates view if panel has been changed. Note this should updating the gene list but not change any
	 * view components otherwise related to the panel.
	 * 
	 * <p>Eg. panel counter values (which includes their tooltips) should be updated but checkboxes 
	 * permitting filtering by panel membership should be left alone. Coverage thresh field value should be left alone.
	 * @param panelsModel
	 */
	public void selectedPanelContentChanged(ViewablePanelsModel panelsModel);
	
	/**
	 * Called whenever the total panel overlap calculation is finished. 
	 * @param evaluator The evaluator that has finished calculation. It is guaranteed that GenePanel, CallModel, 
	 * and Coordinate Range getters are ready to be called and will not change or otherwise become invalid
	 * for the duration of the method.
	 */
	public void preFilterEvaluatorFinished(PanelOverlapProvider evaluator);
	
	/**
	 * Should perform any postprocessing to account for the newly finished evaluation.
	 * @param evaluator The evaluator that has finished calculation. It is guaranteed that GenePanel, CallModel, 
	 * and Coordinate Range getters are ready to be called and will not change or otherwise become invalid
	 * for the duration of the method.
	 */
	public void postFilterEvaluationFinished(PanelOverlapProvider evaluator);
	
	/**
	 * Should perform any postprocessing to account for the newly finished calculations.
	 * @param results The results from the calculation.
	 */
	public void bamCoverageResultsReady(Map<PanelDisplayElement, ? extends PanelBamCoverageResult> results);
	
	/**
	 * Notifies the view that coverage calculations begin
	 * @param filePath - The path to the BAM filed being used for the analysis
	 */
	public void onStartOfCoverageCalulations(String filePath);
	
}
