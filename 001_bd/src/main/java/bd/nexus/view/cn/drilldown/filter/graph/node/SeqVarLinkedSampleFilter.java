/*
 * Sequence-variant version of the linked-sample filter. It supplies the base class with its input
 * ids, the SEQVAR call type, the zygosity of a call's sample, and the set of inheritance modes
 * that an event's OMIM region counts rule out. An extra preference switches the OMIM check on or
 * off. When a model is set, the node looks up two OMIM region-count columns by name. It looks them
 * up again whenever the model signals a whole-table change, so the check always uses the current
 * columns.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.RegionCountColumn;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeqVarLinkedSampleFilter extends AbstractLinkedSampleFilter {

	
	/**
	 * Input id for the second index list; the main list comes in under "indexes".
	 */
	private static final String ID_INPUT_INDEXES_OTHER = "indexesCN";
	
	private static final Set<String> INPUT_IDENTIFIERS =
			new HashSet<String>(Arrays.asList(ID_INPUT_INDEXES_OTHER, "indexes"));
	
	@Override
	public Set<String> getInputIdentifiers() {
		// Wrapped so callers cannot change the shared static set.
		return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
	}
	
	
	@Override
	String getOtherInputId() {
		return ID_INPUT_INDEXES_OTHER;
	}
	
	@Override
	IAESample.Zygosity getEventZygosity(CallDetails details) {
		// Only sequence-variant calls have a sequenceVariant to read the zygosity from, so any
		// other call type is rejected here.
		if (details.callType != CallDetails.CallType.SEQVAR) {
			throw new IllegalStateException("self.callType != CallDetails.CallType.SEQVAR");
		}
		
		return details.sequenceVariant.getParent().getSample().getZygosity();
	}
	@Override
	CallDetails.CallType getMainInputCallType() {
		return CallDetails.CallType.SEQVAR;
	}



	/* PREFERENCES */

	private EventFilterPreference<?> omimFilterPreference = null;
	
	@Override
	public List<String> getPreferenceNames() {
		// Copies the base names and appends the OMIM toggle, whose exact text setPreference
		// matches below.
		ArrayList<String> preferenceNames = new ArrayList<String>(super.getPreferenceNames()); 
		preferenceNames.add("Linked Sample Filter Match OMIM Inheritance Mode");
		return preferenceNames;
	}
	

	@Override
	public <T> void setPreference(String name, EventFilterPreference<T> pref) {
		// The OMIM preference is only stored here; its enabled flag is read again on each call to
		// inheritanceIncompatibleWithOmim. All other names go to the base class.
		if ("Linked Sample Filter Match OMIM Inheritance Mode".equals(name)) {
			this.omimFilterPreference = pref;
		} else {
			super.setPreference(name, pref);
		}
	}
	
	
	/* OMIM */
	
	private RegionCountColumn dominantCountColumn = null;
	/**
	 * A column left null switches its half of the OMIM check off.
	 */
	private RegionCountColumn recessiveCountColumn = null;
	
	
	
	/*
	 * TRACKS THE REGION DBS 
	 *  when installs a listener for updates to the display columns to find and remember 
	 *  the RegionCountColumns for our main region collections
	 */
	
	@Override
	public void setModel(FilterSampleCallModel model) {
		
		super.setModel(model);
		
		// The listener keeps the cached column lookups current for later filter runs. The direct
		// call below fills them at once, because no event may arrive before the first filter run.
		model.addTableModelListener(evt -> {
			// only events with first row -1 require refreshing the columns
			if (evt.getFirstRow() != -1) {
				return;
			}
			updateColumns();
		});
		
		updateColumns();
	}
	
	
	private void updateColumns() {
		// Lookups are by exact column name, so these strings must match the names the column
		// manager uses.
		this.dominantCountColumn = model.getColumnManager().getRegionCountColumnByName("OMIM Morbid Phenotypes Dominant 5kb Extended");
		this.recessiveCountColumn = model.getColumnManager().getRegionCountColumnByName("OMIM Morbid Phenotypes Recessive");
	}
	

	
	@Override
	EnumSet<LinkedInheritanceFilter> inheritanceIncompatibleWithOmim(CallDetails callDetails) {
		
		boolean isOmimEnabled = omimFilterPreference.isEnabled();
		
		// A mode is ruled out only when the OMIM toggle is on, the column exists, and the event
		// overlaps zero regions in that column.
		boolean noDominant = isOmimEnabled && dominantCountColumn != null &&
				dominantCountColumn.getValueForDetail(callDetails) == 0;
		
		boolean noRecessive = isOmimEnabled && recessiveCountColumn != null &&
				recessiveCountColumn.getValueForDetail(callDetails) == 0;
		
		EnumSet<LinkedInheritanceFilter> incompatibleWithOmim = EnumSet.noneOf(LinkedInheritanceFilter.class);
		if (noDominant) {
			incompatibleWithOmim.add(LinkedInheritanceFilter.DOMINANT);
		}
		if (noRecessive) {
			incompatibleWithOmim.add(LinkedInheritanceFilter.RECESSIVE);
		}
		// With neither a dominant nor a recessive OMIM region, de novo and X-linked are ruled out
		// too. A dominant count of 0 with a recessive count of 2 gives only {DOMINANT}; counts of
		// 0 and 0 give all four modes.
		if (noDominant && noRecessive) {
			incompatibleWithOmim.add(LinkedInheritanceFilter.DE_NOVO);
			incompatibleWithOmim.add(LinkedInheritanceFilter.X_LINKED);
		}
		
		// An empty set means OMIM rules out nothing for this call.
		return incompatibleWithOmim;
	}
	


	@Override
	public <T> T accept(NodeVisitor<T> visitor) {
		return visitor.visitSeqVarLinkedSampleFilter(this);
	}
	
}
