/*
 * Keeps a string preference naming a gene panel, together with the panel names offered for the
 * current sample type. setSampleType loads the names from the model and registers a weak listener,
 * so a later sample type change reloads the list. isValidValue checks the stored name against that
 * list, and shouldEnable ties the enabled state to the value being non-empty.
 */
package bd.nexus.view.preferences;

import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.panels.GenePanel;
import bd.nexus.admin.panels.LoadedTemporaryGenePanel;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GenePanelPrefValue extends EnableConnectedFilterPrefValue<String> {
	private SampleTypeModel sampleTypeModel;
	private Set<String> panelList;

	/**
	 * Kept in a field so that the object stays reachable while it is registered only as a weak
	 * listener.
	 */
	private final SampleTypeModel.Listener stListener = new SampleTypeModel.Listener() {
		@Override
		public void sampleTypeChanged() {
			loadGenePanels(sampleTypeModel);
		}
	};

	public GenePanelPrefValue(PrefTree pt, String id, String displayName) {
		super(pt, id, displayName, "");
	}

	public void setSampleType(SampleTypeModel stm) {
		// The old model's listener is removed first, so only the current model triggers reloads.
		if (sampleTypeModel != null) {
			sampleTypeModel.removeWeakListener(stListener);
		}

		sampleTypeModel = stm;
		loadGenePanels(stm);
		sampleTypeModel.addWeakListener(stListener);
	}

	private void loadGenePanels(SampleTypeModel stm) {
		panelList = new LinkedHashSet<String>();
		List<GenePanel> rawGenePanels = stm.getGenePanels();
		// Sorting by base name fixes the order; the LinkedHashSet then keeps that order and
		// collapses panels that share a base name into one entry.
		rawGenePanels.sort(Comparator.comparing(GenePanel::getBaseName));

		for (GenePanel p : rawGenePanels) {
			panelList.add(p.getBaseName());
		}

		Set<String> specials = GenePanel.getSpecialPanelNames();
		// Special names are appended after the sorted panels, minus the temporary loaded panel.
		specials.remove(LoadedTemporaryGenePanel.SPECIAL_NAME);

		panelList.addAll(specials);
	}

	public Set<String> getGenePanelNames() {
		return new LinkedHashSet<>(panelList);
	}

	public boolean isValidValue() {
		// panelList is set only by loading, so setSampleType must have run before this is called.
		return panelList.contains(getValue());
	}
	
	@Override
	protected boolean shouldEnable(String value) {
		// The empty string passed as the initial value counts as off.
		return (value != null) && !value.isEmpty();
	}
}
