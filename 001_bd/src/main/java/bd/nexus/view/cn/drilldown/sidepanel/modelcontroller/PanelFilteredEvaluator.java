package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelOverlapCalculator;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelOverlapCalculator.EventRegion;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultRowSorter;
import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Panel calculator that uses an underyling row sorter to decide which data to incorporate into {@link GenePanelOverlapCalculator}
 */
public class PanelFilteredEvaluator extends PanelEvaluator implements CallDataListener {
	/**
	 * Rows are filtered by the sorter, but details are always read from this model using model
	 * indexes.
	 */
	private SampleCallModel callModel;
	private DefaultRowSorter<SampleCallModel, Integer> filteredRows;
	
	/**
	 * @param callModel The call model whose rows are filtered by the row sorter.
	 */
	public PanelFilteredEvaluator(PanelsModel panelsModel, SampleCallModel callModel) {
		super(panelsModel);
		this.callModel = callModel;
		// The sorter is built over the call model and must be told of data changes through
		// callDataChanged.
		filteredRows = new TableRowSorter<>(callModel);
	}
	
	/**
	 * Updates the cached events to the rows that pass the attached row filter.
	 */
	@Override
	void updateEventsCache() {
		// This only refreshes the event list; evaluate() must be called afterwards to update the
		// overlap result.
		List<EventRegion> finalRegions = getCurrentVisibleEvents();
		sortedEvents = finalRegions;
	}
	
	@Override
	public void callDataChanged(CallDataChangeEvent e) {
		// Makes the sorter re-apply its filter to every row so the visible set matches the changed
		// data.
		filteredRows.allRowsChanged();
	}
	
	void setRowFilter(RowFilter<SampleCallModel, Integer> rowFilter) {
		filteredRows.setRowFilter(rowFilter);
	}
	
	private List<EventRegion> getCurrentVisibleEvents() {
		List<EventRegion> result = new ArrayList<>();
        // Walks visible rows in view order and converts each one back to its model index.
        for (int i = 0; i < filteredRows.getViewRowCount(); i++) {
        	int modelIndex = filteredRows.convertRowIndexToModel(i);
        	if (!callModel.isSvEvent(modelIndex)) {
        		CallDetails call = callModel.getDetail(modelIndex);
        		// Every region keeps the model index of its row, so overlap results map back to
        		// calls rather than to view rows.
        		result.add(new EventRegion(call.region, modelIndex));
        	} else { // just add multiple regions
        		// A structural variant adds one EventRegion per region, all sharing the same model
        		// index.
        		SvEventDetails sv = callModel.getSvEvent(modelIndex);
        		for (ChromosomeRegion reg : sv.getRegions()) {
        			result.add(new EventRegion(reg, modelIndex));
        		}
        	}
        }
        // The calculator gets events sorted by start, matching the start-sorted panel elements.
        result.sort(EventRegion.REGIONS_BY_STARTS);
        return result;
	}
}
