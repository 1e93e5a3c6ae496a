/*
 * Holds the row filter for the sample call table. It combines a precomputed graph filter, whose
 * included indexes come from the BuiltinFilter's evaluator, optionally ANDed with a string search
 * filter. Indexes are recomputed on call data changes or reevaluateFilter. updateFilterSettings
 * only pushes preferences into the BuiltinFilter, so callers must reevaluate afterwards for new
 * settings to take effect.
 */
package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.ProcTypeInfo;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.PrecomputedRowFilter;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.GraphEvaluator;
import bd.nexus.view.cn.drilldown.filter.graph.node.TypeSplitterFilter;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelEvaluator;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.RowFilter;

import legacy.bd.cgh.model.OrganismInfo;

public class FilterController implements CallDataListener {

	protected PrecomputedRowFilter<SampleCallModel, Integer> graphRowFilter;
	protected RowFilter<SampleCallModel, Integer> stringSearchFilter;
	/**
	 * Either graphRowFilter itself or an AND of it with the search filter. Recomputation mutates
	 * graphRowFilter in place, so this only needs rebuilding when the search filter changes.
	 */
	protected RowFilter<SampleCallModel, Integer> compoundFilter;

	GraphEvaluator graphEvaluator;
	SampleCallModel model;
	BuiltinFilter builtinFilter;
	TypeSplitterFilter typeSplitterFilter;

	public FilterController(SampleCallModel model, OrganismInfo organismInfo,
							PanelEvaluator panelEvaluator, MatchingSampleCountDataManager matchManager,
							ProcTypeInfo procTypes, boolean isLinkedProband){

		this.model = model;
		this.builtinFilter=new BuiltinFilter(model, organismInfo,
				panelEvaluator,
				matchManager, procTypes, isLinkedProband);
		graphEvaluator = builtinFilter.getEvaluator();

		// Must exist before updateCompoundFilter runs, which would otherwise store null as the
		// compound filter. No indexes are set until the first updateFilter.
		graphRowFilter = new PrecomputedRowFilter<>();
		stringSearchFilter = null;
		updateCompoundFilter();
		this.typeSplitterFilter = builtinFilter.getTypeSplitterFilter();
	}

	public BuiltinFilter getBuiltinFilter() {
		return builtinFilter;
	}

	private void updateCompoundFilter() {
		if (stringSearchFilter == null) {
			compoundFilter = graphRowFilter;
		}
		else{
			compoundFilter = RowFilter.andFilter(Arrays.asList(graphRowFilter, stringSearchFilter));
		}
	}

	/**
	 * Feeds every model index to the evaluator and keeps what it returns. For example, a count of
	 * 5 gives the input [0, 1, 2, 3, 4], and an output of [1, 3] lets only rows 1 and 3 through.
	 */
	private void updateFilter(){
		ArrayList<Integer> allIndexes = new ArrayList<>(model.getCount());
		for(int i = 0;i  < model.getCount();i ++) {
			allIndexes.add(i);
		}

		graphEvaluator.setInput(allIndexes);
		List<Integer> includedIndexes = graphEvaluator.filter();

		graphRowFilter.setIncludedIdentifiers(includedIndexes);

	}

	@Override
	public void callDataChanged(CallDataChangeEvent e) {
		updateFilter();
	}

	RowFilter<SampleCallModel, Integer> getFilter() {
		return compoundFilter;
	}

	void setStringSearchFilter(RowFilter<SampleCallModel, Integer> stringSearchFilter) {
		this.stringSearchFilter = stringSearchFilter;
		updateCompoundFilter();
	}

	void clearStringSearchFilter() {
		this.stringSearchFilter = null;
		updateCompoundFilter();
	}

	/**
	 * Update the filter object given all other data available to it
	 */
	void reevaluateFilter(){
		updateFilter();
	}

	void updateFilterSettings(List<EventFilterPreference> preferenceList) {
		builtinFilter.updateFilterFromPreferences(preferenceList);
	}
}
