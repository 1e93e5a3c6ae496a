package bd.nexus.view.preferences;

import bd.domainentities.core.Sample;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumSet;

/**
 * Specialized boolean preference for linked sequence variant filtering. This
 * class handles the setEnabled() method differently by checking if the filter
 * can be selected for the current sample.
 */
public class LinkedSeqVarFilterPrefValue extends EventFilterPreferenceValue<Boolean> {
	/**
	 * Boolean filter that can only be enabled when its linked inheritance option is available for
	 * the current sample.
	 */
	public LinkedSeqVarFilterPrefValue(PrefTree prefTree, String id, boolean isEnabled, boolean value) {
		super(prefTree, id, isEnabled, value);
	}

	@Override
	public void setEnabled(boolean value) {
		// With no sample info, the options available for a null sample are used.
		SampleInfo sinfo = prefTree.getSampleInfo();
		Sample sample = sinfo != null ? sinfo.getSample() : null;
		EnumSet<LinkedInheritanceFilter> availableSet = LinkedInheritanceFilter.getAvailableOptions(sample);
		LinkedInheritanceFilter filter = LinkedInheritanceFilter.getFilterByName(this.id);

		// An unavailable filter is forced off and its value cleared directly, without the change
		// check in setValue.
		if (!availableSet.contains(filter)) {
			this.value = false;
			super.setEnabled(false);
		} else {
			super.setEnabled(value);
		}
	}
}
