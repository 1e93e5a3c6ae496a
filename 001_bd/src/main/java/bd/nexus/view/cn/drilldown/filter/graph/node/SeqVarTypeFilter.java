/*
 * Excludes sequence-variant calls whose type value is not among the selected ones and leaves other
 * call types alone. Preference names are the event names from SeqVarConstants, each mapped to its
 * integer call value. Enabling a preference adds that value to the selected set, and disabling it
 * removes the value. basicFilter then splits the incoming indexes into include and exclude lists.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.SeqVarConstants;
import bd.dbentities.SeqVarEvent;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scala.collection.JavaConversions;

public class SeqVarTypeFilter extends BasicPipelineNode implements PreferenceControlledNode {

	Set<Integer> selectedCallValues;
	/**
	 * Field initializers run before the constructor body, so this map already exists when
	 * selectedCallValues is sized from it.
	 */
	Map<String,Integer> nameCallValue = buildSeqVarNamesAndCallValues();
	
	public SeqVarTypeFilter() {
		// The set starts empty, so every SEQVAR call is excluded until some preference is enabled.
		selectedCallValues = new HashSet<>(nameCallValue.size());

	}
	
	@Override
	public List<String> getPreferenceNames() {
		List <String> allNames = new ArrayList<>(nameCallValue.size());
		allNames.addAll(nameCallValue.keySet());
		return allNames;
	}

	@Override
	public <T> void setPreference(String name, EventFilterPreference<T> pref) {
		
		if(nameCallValue.keySet().contains(name)){
			Integer callValue = nameCallValue.get(name);
			if(pref.isEnabled()){	
				selectedCallValues.add(callValue);
			}
			else{
				selectedCallValues.remove(callValue);
			}
		}
		else{
			// Only event names present in nameCallValue are accepted.
			throw new IllegalArgumentException("Unrecognized preference for " + this + ": " + name);
		}

	}

	@Override
	public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {

		List<Integer> callIndexes = inputs.get("indexes");
		ArrayList<Integer> incl = new ArrayList<Integer>(callIndexes.size());
		ArrayList<Integer> excl = new ArrayList<Integer>(callIndexes.size());

		for (int detailIndex : callIndexes) {
			CallDetails callDetails = model.getDetail(detailIndex);
			if (exclude(callDetails,
			    selectedCallValues)) {
				excl.add(detailIndex);
			} else {
				incl.add(detailIndex);
			}
		}

		HashMap<String, List<Integer>> output = new HashMap<String, List<Integer>>();
		output.put("include", incl);
		output.put("exclude", excl);
		return output;
	}

	@Override
	public <T> T accept(NodeVisitor<T> visitor) {
		return visitor.visitSeqVarTypeFilter(this);
	}
	
	public List<String> getCallPreferenceNames() {
    return new ArrayList<String>(nameCallValue.keySet());
	}

	private boolean exclude(CallDetails callDetails, Set<Integer> selectedCallValues) {
		if (callDetails.callType != CallDetails.CallType.SEQVAR) {
			return false;
		}
		if (excludeVariantType(callDetails, selectedCallValues)) {
			return true;
		}
		return false;
	}

	private boolean excludeVariantType(CallDetails callDetails, Set<Integer> selectedCallValues) {
		// callDetails.value is matched against the selected integer values, and an unselected type
		// is excluded.
		if (selectedCallValues.contains(callDetails.value)) {
			return false;
		} else {
			return true;
		}
	}
	
   private Map<String, Integer> buildSeqVarNamesAndCallValues() {
      final List<SeqVarEvent> seqVarEvents = JavaConversions.asJavaList(SeqVarConstants.getSeqVarEvents());
      // LinkedHashMap keeps the event order from SeqVarConstants. A repeated name overwrites its
      // value but keeps its first position.
      final Map<String, Integer> nameValue = new LinkedHashMap<>(seqVarEvents.size());
      for (SeqVarEvent event : seqVarEvents) {
         nameValue.put(event.name(), event.value());
      }

      return nameValue;
   }

	@Override
	public boolean mightFilterEvents() {
		// Filtering is reported as impossible only when as many values are selected as there are
		// event names.
		if (selectedCallValues.size() == nameCallValue.size()) {
			return false;
		}
		return true;
	}
	
}
