/*
 * Generic base for nodes that split incoming indexes into included and excluded lists using named,
 * preference-controlled detail filters. instancePrefs maps each preference name to a filter entry
 * and must be filled before any method here runs. setPreference turns an entry on or off and sets
 * its value. basicFilter then reads each index's details from the model and routes the index by
 * shouldExclude.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.DetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDetailsFilterNode<D> extends BasicPipelineNode implements PreferenceControlledNode {

	protected Map<String, FilterEntry<D, ?>> instancePrefs;
	
	/**
	 * Returns the Details object for the given call index in the current model.
	 * 
	 * @param model - The FilterSampleCallModel.
	 * @param index - The index of the call to query.
	 * @return The Details object for the given call index.
	 */
	public abstract D getDetailsFromModel(FilterSampleCallModel model, int index);
	
	@Override
	public List<String> getPreferenceNames() {
		// Returns a new list, so callers can change it without altering the map.
		return new ArrayList<String>(instancePrefs.keySet());
	}
	
	@Override
	public <T> void setPreference(String name, EventFilterPreference<T> pref) {
		FilterEntry<D,T> filterEntry = (FilterEntry<D, T>) instancePrefs.get(name);
		// An unknown name throws before any entry is changed.
		if (filterEntry == null) {
			throw new IllegalArgumentException("Unrecognized preference for " + this + ": " + name);
		}
		DetailsFilter<D, T> filter = filterEntry.getDetailsFilter();
		filterEntry.setEnabled(pref.isEnabled());
		filter.setValue(pref.getValue());
	}
	
	@Override
	public boolean mightFilterEvents() {
		// Returns true at the first enabled entry. With no entries, or none enabled, it returns
		// false.
		for (FilterEntry<D, ?> filterEntry : instancePrefs.values()) {
			if (filterEntry.isEnabled()) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public Map<String,List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
		// Expects its input under "indexes". Each index goes to exactly one output, keeping input
		// order. For example, [4, 7, 9] with only 7 excluded gives include [4, 9] and exclude [7].
		List<Integer> callIndexes = inputs.get("indexes");
		
		ArrayList<Integer> incl = new ArrayList<Integer>(callIndexes.size());
		ArrayList<Integer> excl = new ArrayList<Integer>(callIndexes.size());

		for (int detailIndex : callIndexes) {
			if (shouldExclude(getDetailsFromModel(model, detailIndex))) {
				excl.add(detailIndex);
			} else {
				incl.add(detailIndex);
			}
		}

		HashMap<String,List<Integer>> output = new HashMap<String, List<Integer>>();
		output.put("include", incl);
		output.put("exclude", excl);
		return output;
	}

	public boolean shouldExclude(D callDetails) {
		// Disabled entries are skipped, and with none enabled every detail is kept. The OR
		// short-circuits, so once one filter excludes the detail, later filters' exclude is not
		// called.
		boolean excludeDetail = false;
		for (FilterEntry<D,?> filterEntry : instancePrefs.values()) {
			DetailsFilter<D,?> cdf = filterEntry.getDetailsFilter();
			if (filterEntry.isEnabled()) {
				excludeDetail = excludeDetail || cdf.exclude(callDetails);
			}
		}
		return excludeDetail;
	}
	
}
