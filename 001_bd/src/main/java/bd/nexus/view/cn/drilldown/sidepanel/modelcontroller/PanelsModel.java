package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.CustomGenePanel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.GenePhenotypeSignificancePanel;
import bd.nexus.admin.panels.LoadedGenePanelRow;
import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.admin.panels.SAPInfo;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.RegionSearchService;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Model and controller for the compiled gene panels, including compilation and selection of the current {@link SinglePanelModel}.
 */
public class PanelsModel implements ViewablePanelsModel {
	private SinglePanelModel currentPanelModel = null;
	private GenePhenotypeSignificancePanel phenotypeBasedPanel;
	private CustomGenePanel customGenePanel;
	private Map<String, SinglePanelModel> compiledPanels;
	
	private PanelReviewValidator validator;
	
	public PanelsModel(SampleTypeModel stm, RegionSearchService searcher, CustomGenePanel loadedCustomPanel, HPOAccessor acc, List<String> mitoGenes) {
		validator = new PanelReviewValidator(searcher);
		phenotypeBasedPanel = new GenePhenotypeSignificancePanel(acc, mitoGenes);
		// The phenotype panel must be created first, since compileAllGenePanels compiles it into
		// the map.
		compiledPanels = compileAllGenePanels(stm, validator);
		customGenePanel = loadedCustomPanel;
		// Compiles the custom panel into the map; the constructor fails if loadedCustomPanel is
		// null.
		recompileCustomPanel();
	}

	@Override
	public Map<String, PanelMetaData> getCompiledPanelsMetaData() {
		Map<String, PanelMetaData> result = new HashMap<>(compiledPanels.size());
		for (Map.Entry<String, SinglePanelModel> entry : compiledPanels.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getMetaData());
		}
		if (phenotypeBasedPanel != null) {
			// The phenotype panel's metadata is built from its live fields, overriding the
			// compiled entry under the same key.
			result.put(phenotypeBasedPanel.getMapKey(), new PanelMetaData(phenotypeBasedPanel.getMapKey(), phenotypeBasedPanel.getBaseName(), phenotypeBasedPanel.getDisplayString()));
		}
		return result;
	}

	@Override
	public double getPhenotypeBasedPanelThreshold() {
		// Without a phenotype panel the threshold is 1.0.
		return phenotypeBasedPanel != null ? phenotypeBasedPanel.getSignificanceThreshold() : 1.0;
	}

	public GenePhenotypeSignificancePanel getPhenotypeBasedPanel() {
		return phenotypeBasedPanel;
	}

	@Override
	public SinglePanelModel getCurrentPanelModel() {
		return currentPanelModel;
	}
	
	/**
	 * Creates a gene panel from the currently selected panel model.
	 */
	public GenePanel makeGenePanel() {
		// Fails if no panel is selected.
		return currentPanelModel.toGenePanel();
	}
	
	@Override
	public boolean isPhenotypeBasedPanelSelected() {
		return phenotypeBasedPanel != null && currentPanelModel != null && phenotypeBasedPanel.getMapKey().equals(currentPanelModel.getMetaData().getMapKey());
	}
	
	private boolean isCustomPanelSelected() {
		return customGenePanel != null && currentPanelModel != null && customGenePanel.getMapKey().equals(currentPanelModel.getMetaData().getMapKey());
	}
	
	@Override
	public String getCustomPanelName() {
		// This and hasSavedCustomPanel assume a custom panel was supplied.
		return customGenePanel.getSourceName();
	}
	
	@Override
	public boolean hasSavedCustomPanel() {
		return customGenePanel.hasSavedPanel(); 
	}
	
	CustomGenePanel getCustomGenePanel() {
		return customGenePanel;
	}
	
	/**
	 * Generates a temporary panel from a collection of loaded gene panel rows.
	 */
	LoadedTemporaryGenePanel loadNewTempPanel(String panelName, List<LoadedGenePanelRow> loadedRows) {
		LoadedTemporaryGenePanel loadedTemp = new LoadedTemporaryGenePanel(panelName);
		loadedTemp.loadRows(loadedRows);
		return loadedTemp;
	}
	
	/**
	 * @return False if the new panel was already set, true else
	 */
	boolean setPanel(String mapKey) {
		// An unknown key sets the current panel to null and still returns true if one was
		// selected.
		SinglePanelModel newPanel = compiledPanels.get(mapKey);
		// Compared by identity: reselecting the same compiled instance is a no-op.
		if (newPanel != currentPanelModel) {
			currentPanelModel = newPanel;
			return true;
		}
		return false;
	}
	
	/**
	 * Updates the state of the phenotype-based panel and recompiles it.
	 */
	void setPhenotypePanelState(PhenotypePanelState state) {
		// Changing the state is not enough; the panel has to be recompiled so its elements,
		// p-values and tooltips match it.
		phenotypeBasedPanel.setState(state);
		recompilePhenotypePanel();
	}
	
	private void recompilePhenotypePanel() {
		SinglePanelModel compiledPanel = compileGenePanel(phenotypeBasedPanel, validator);
		Stream<Map.Entry<String, SAPInfo>> sapInfoStream = phenotypeBasedPanel.getGeneSapInfo().entrySet().stream();
		// Collectors.toMap throws on a null p-value.
		Map<String, Double> pValues = sapInfoStream.collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().pValue));
		compiledPanel.setPValues(pValues);
		compiledPanel.setToolTips(phenotypeBasedPanel.getTooltips());
		
		// Swapping replaces the map entry and also the selection if the old compiled phenotype
		// panel was current.
		swapCompiledPanel(compiledPanel);
	}
	
	SinglePanelModel removeTempPanel(String key) {
		// If the removed panel is current, it stays selected until setPanel is called.
		return compiledPanels.remove(key);
	}
	
	void recompileCustomPanel() {
		SinglePanelModel compiledCustom = compileGenePanel(customGenePanel, validator);
		swapCompiledPanel(compiledCustom);
	}
	
	/**
	 * Add the given gene panel by compiling it and replacing the compiled version in the map based on the model key of the panel.
	 * 
	 * @param panel - Panel that is loaded
	 */
	void compilePanelAndAdd(GenePanel panel) {
		SinglePanelModel compiled = compileGenePanel(panel, validator);
		swapCompiledPanel(compiled);
	}
	
	/**
	 * Swaps compiled panel in map accessed by map key and updates current panel we're looking at if that panel is currently selected.
	 * @param compiledPanel - Panel that takes the place of the previous one in the compiledPanels mapping.
	 */
	void swapCompiledPanel(SinglePanelModel compiledPanel) {
		// The previous entry under the same key is replaced; a selected old instance is redirected
		// to the new one, so views never keep a stale compiled panel.
		SinglePanelModel prev = compiledPanels.put(compiledPanel.getMetaData().getMapKey(), compiledPanel);
		if (prev != null && prev == currentPanelModel) {
			currentPanelModel = compiledPanel;
		}
	}
	
	private Map<String, SinglePanelModel> compileAllGenePanels(SampleTypeModel stm, PanelReviewValidator validator) {
		List<GenePanel> rawPanels = stm.getGenePanels();
		Map<String, SinglePanelModel> compiledPanels = new HashMap<>();
		for (GenePanel rawPanel : rawPanels) {
			// Null entries in the sample type's panel list are skipped.
			if (rawPanel != null) {
				compiledPanels.put(rawPanel.getMapKey(), compileGenePanel(rawPanel, validator));
			}
		}
		// Added last, so it replaces any loaded panel sharing its map key.
		compiledPanels.put(phenotypeBasedPanel.getMapKey(), compileGenePanel(phenotypeBasedPanel, validator));
		return compiledPanels;
	}
	
	private SinglePanelModel compileGenePanel(GenePanel p, PanelReviewValidator validator) {
		PanelReviewValidationResult validationResult = validator.compilePanel(p);
		return new SinglePanelModel(validationResult);
	}
	/**
	 * Convenience method for searching through collections of panel metadata for the relevant map key.
	 * @return The map key of the first metadata whose base name equals saveKey, or null if none does
	 */
	public static String getMapKeyFromSaveKey(Collection<PanelMetaData> metas, String saveKey) {
		// Iteration order of metas decides which entry wins when base names repeat.
		for (PanelMetaData met : metas) {
			if (met.getBaseName().equals(saveKey)) {
				return met.getMapKey();
			}
		}
		return null;
	}
}
