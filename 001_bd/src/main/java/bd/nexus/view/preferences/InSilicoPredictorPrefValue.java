/*
 * Keeps one PredictorFilter choice per in silico metric, stored as the constant's string and
 * starting as IGNORE. getFilterPrefs turns the strings back into enum values in property order,
 * setFilterPref updates one metric in place, and getValidRange counts how many metrics must or may
 * match.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarPredictorFilter.PredictorFilter;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import legacy.bd.util.Pair;

public class InSilicoPredictorPrefValue extends PropertyListPreferenceValue<String> {

    InSilicoPredictorPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, "");
        updateProperties();
    }

	@Override
	LinkedHashSet<String> getPropNames() {
		return new LinkedHashSet<>( new ArrayList<>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.keySet()) );
	}
	
	@Override
	String getInitialValue(String name) {
		return SeqVarPredictorFilter.PredictorFilter.IGNORE.toString();
	}
	
	public Map<String, PredictorFilter> getFilterPrefs() {
		// A LinkedHashMap keeps the property order even though the variable is declared as
		// HashMap.
		HashMap<String, PredictorFilter> actionMap = new LinkedHashMap<>();

		for (NamedProperty<String> prop : getValue()) {
			// valueOf works only while every stored string is a constant name, which setFilterPref
			// and the IGNORE default both write.
			actionMap.put(prop.getName(), PredictorFilter.valueOf( prop.get()) );
		}
		
		return actionMap;
	}
	
	/**
	 * Sets the in silico enabled preference for the given metric
	 * 
	 * @param name
	 * @param pref
	 */
	public void setFilterPref(String name, PredictorFilter pref) {
		String actionName = pref.toString();
		
		for (NamedProperty<String> prop : getValue()) {
			if (Objects.equals(prop.getName(), name)) {
				prop.set(actionName);
			}
		}
	}

	
	/**
	 * The minimum counts REQUIRED metrics, and the maximum counts REQUIRED plus OPTIONAL; IGNORE
	 * adds to neither. For example, two REQUIRED, one OPTIONAL and one IGNORE give (2, 3).
	 */
	public Pair<Integer, Integer> getValidRange() {
		int minCount = 0;
		int maxCount = 0;
		
		for (NamedProperty<String> prop : getValue()) {
			if (prop.get().equals(SeqVarPredictorFilter.PredictorFilter.REQUIRED.toString())) {
				minCount++;
				maxCount++;
			} else if (prop.get().equals(SeqVarPredictorFilter.PredictorFilter.OPTIONAL.toString())) {
				maxCount++;
			}
		}

		return new Pair<>(minCount, maxCount);
	}
	
}
