/*
 * A Swing row filter for tables backed by SampleCallModel. It uses each row's identifier to fetch
 * that row's CallDetails and runs them through the current list of details filters. It also holds
 * a probesLoaded flag that callers can set and read.
 */
package bd.nexus.view.cn.drilldown.filter;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.RowFilter;

/**
 * Row filter that hides a row when any of the current filters excludes
 * its call details.
 */
public class EventRowFilter extends RowFilter<SampleCallModel, Integer> {

	private final HashMap<String, DetailsFilter<CallDetails, ?>> filters;
	private boolean probesLoaded = false;
	private final ArrayList<DetailsFilter<CallDetails, ?>> currentFilters;

	public EventRowFilter(EvidenceScoreModel evidenceScoreModel)
	{
		filters = new HashMap<>();
		currentFilters = new ArrayList<>();
		initFilters();
	}

	private
	void initFilters() {
	}

	public final
	boolean getProbesLoaded() {
		return probesLoaded;
	}

	public final
	void setProbesLoaded(boolean value) {
		this.probesLoaded = value;
	}

	/**
	 * The row stays visible unless some current filter excludes its details. Checking stops at the
	 * first filter that excludes, and an empty filter list shows every row.
	 */
	@Override
	public
	boolean include(Entry<? extends SampleCallModel, ? extends Integer> entry) {
		SampleCallModel model  = entry.getModel();
		CallDetails det = model.getDetail(entry.getIdentifier());
		for (DetailsFilter<CallDetails, ?> filt : currentFilters)
		{
			if (filt.exclude(det))
			{
				return false;
			}
		}
		return true;
	}

}
