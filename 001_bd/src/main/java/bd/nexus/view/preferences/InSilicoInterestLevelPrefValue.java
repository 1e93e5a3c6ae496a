/*
 * Keeps one interest level string per in silico metric named as a key of
 * IN_SILICO_INTEREST_LEVELS, built in the constructor through updateProperties. Each metric
 * defaults to the last entry of its ordered level list. setInterestPref overwrites the level of
 * the matching metric in place.
 */
package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public class InSilicoInterestLevelPrefValue extends PropertyListPreferenceValue<String> {



    InSilicoInterestLevelPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, "");
        updateProperties();
    }

	@Override
	LinkedHashSet<String> getPropNames() {
		// The map's key order fixes the order of the properties.
		return new LinkedHashSet<>( new ArrayList<>(SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.keySet()) );
	}
	
	@Override
	String getInitialValue(String name) {
		List<String> orderedInterest = SeqVarInterestLevels.IN_SILICO_INTEREST_LEVELS.get(name);
		// For a metric whose levels are [a, b, c], the starting level is c.
		return orderedInterest.get(orderedInterest.size() - 1);
	}
	
	/**
	 * Sets the in silico interest level preference for the given metric
	 * 
	 * @param name
	 * @param pref
	 */
	public void setInterestPref(String name, String pref) {
		List<NamedProperty<String>> currentProperties = getValue();
		
		for (NamedProperty<String> prop : currentProperties) {
			if (Objects.equals(prop.getName(), name)) {
				prop.set(pref);
			}
		}
	}
	
}
