/*
 * Builds a list of event regions, sorted by start, for every row of the call model, whatever
 * filter is in place. A non-SV row adds one region, and an SV row adds each of its regions tagged
 * with the same row index. The list replaces sortedEvents inherited from PanelEvaluator.
 */
package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelOverlapCalculator.EventRegion;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

public class PanelAllEventsEvaluator extends PanelEvaluator {
	private final SampleCallModel callModel;

	public PanelAllEventsEvaluator(PanelsModel panelsModel, SampleCallModel callModel) {
		super(panelsModel);
		this.callModel = callModel;
	}

	@Override
	void updateEventsCache() {
		// Sized to the row count, which is exact when there are no SV rows; SV rows may add
		// several entries each.
		List <EventRegion> allDetails = new ArrayList<>(callModel.getRowCount());
		for (int i = 0; i < callModel.getRowCount(); i++) {
			if(!callModel.isSvEvent(i)) {
				CallDetails callDetails = callModel.getDetail(i);
				allDetails.add(new EventRegion(callDetails.region, i));
			} else {
				SvEventDetails svEventDetails = callModel.getSvEvent(i);
				// Several regions can share one row index, so overlap counts may see the same
				// event more than once.
				for (ChromosomeRegion reg : svEventDetails.getRegions()) {
					allDetails.add(new EventRegion(reg, i));
				}
			}
		}
		allDetails.sort(EventRegion.REGIONS_BY_STARTS);
		this.sortedEvents = allDetails;
	}
}
