/*
 * Runs every filter change for the sample call table and notifies observers in a fixed order. It
 * listens to call data and preference changes and drives FilterController to recompute. A single
 * ProxyRowFilter is pointed at the controller's current filter and handed to a TableRowSorter and
 * to registered listeners. Each operation is wrapped so that registered root windows show a wait
 * cursor until it ends.
 */
package bd.nexus.view.cn.drilldown.coordination;

import bd.nexus.view.cn.drilldown.ProxyRowFilter;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.CallDataListener;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.filter.FilterState;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

/**
 * Serves to coordinate the filtering of the entire model (worker function), and the respective observing tables, legends,
 * sidebars, etc.
 */
public class ModelFilterCoordinator implements CallDataListener, PrefTree.PreferencesListener, FilterState {

	/**
	 * One proxy instance is shared with the sorter and listeners; updates replace the filter
	 * inside it, never the proxy itself.
	 */
	private final ProxyRowFilter proxyRowFilter = new ProxyRowFilter();
	private final TableRowSorter<SampleCallModel> filteredRowSorter;

	private final FilterController filterController;
	private final PrefTree prefTree;
	private final ModelFilterCoordinationObservers stateChangeObserver;
	private final List<ModelFilterChangeListener> modelFilterChangeListeners;
	private final List<CoordinatedPreferencesListener> preferencesListeners;
	private final List<ModelChangeBeforeFilterListener> modelChangeBeforeFilterListeners;

	public ModelFilterCoordinator(CallDataController callDataController, FilterController filterController,
								  PrefTree prefTree) {
		filteredRowSorter = new TableRowSorter<>(callDataController.getCallTableModel());
		// Re-sorts when the model reports updated rows, so the sort order does not go stale.
		filteredRowSorter.setSortsOnUpdates(true);
		this.filterController = filterController;
		this.prefTree = prefTree;
		this.stateChangeObserver = new DefaultModelFilterCoordinationObservers();
		this.modelFilterChangeListeners = new ArrayList<>();
		this.modelChangeBeforeFilterListeners = new ArrayList<>();
		this.preferencesListeners = new ArrayList<>();

		// Registers itself here, so the coordinator receives events as soon as it is constructed.
		callDataController.addCallDataListener(this);
		prefTree.addFilterPreferencesListener(this);

	}

	/**
	 * Add a new listener that will be called when the model changes, before the filter has been updated.
	 * @param l the listener to add
	 */
	public void addModelChangeBeforeFilterListener(ModelChangeBeforeFilterListener l) {
		this.modelChangeBeforeFilterListeners.add(l);
	}

	/**
	 * Add a listener that will be called after preferences have been set
	 * @param l the listener to add
	 */
	public void addCoordinatedPreferencesListener(CoordinatedPreferencesListener l) {
		this.preferencesListeners.add(l);
	}

	/**
	 * Add a listener that will be called when the model or filter set changes
	 * @param l the listener to add
	 */
	public void addModelFilterChangeListener(ModelFilterChangeListener l) {
		this.modelFilterChangeListeners.add(l);
	}

	@Override
	public void callDataChanged(final CallDataChangeEvent event) {

		// Order matters. Before-filter listeners see the old filter, then the controller
		// recomputes and the proxy takes the new filter. Next, the sorter reapplies its filter to
		// all rows, and only then are change listeners told.
		waitCursorWrappedOp(() -> {
			fireDataChangeBeforeFilter(event);
			filterController.callDataChanged(event);
			updateProxyRowFilter();
			filteredRowSorter.allRowsChanged();
			fireCallDataChanged(event);
		});
	}

	private void updateProxyRowFilter() {
		RowFilter<SampleCallModel, Integer> updatedActualFilter = filterController.getFilter();
		proxyRowFilter.setActualFilter(updatedActualFilter);
	}

	private void fireCallDataChanged(CallDataChangeEvent e) {
		for (ModelFilterChangeListener l : modelFilterChangeListeners) {
			l.callDataChanged(e);
		}
	}

	@Override
	public void preferencesChanged() {

		// Settings go in first so coordinated listeners see them; then the filter is recomputed
		// and the proxy updated before listeners are told.
		waitCursorWrappedOp(() -> {
			filterController.updateFilterSettings(prefTree.getEventFilterPreferences());
			for (CoordinatedPreferencesListener listener : preferencesListeners) {
				listener.preferencesChanged();
			}
			filterController.reevaluateFilter();
			updateProxyRowFilter();
			fireFilterChanged();
		});
	}

	private void fireFilterChanged() {
		// Setting the row filter makes the sorter refilter and re-sort at once, even though the
		// proxy instance is unchanged.
		filteredRowSorter.setRowFilter(proxyRowFilter);
		for (ModelFilterChangeListener listener : modelFilterChangeListeners) {
			listener.filterChanged(proxyRowFilter);
		}
	}

	private void fireDataChangeBeforeFilter(CallDataChangeEvent e) {
		for (ModelChangeBeforeFilterListener listener : modelChangeBeforeFilterListeners) {
			listener.dataChangeBeforeFilter(e);
		}
	}

	@Override
	public void setStringSearchFilter(final RowFilter<SampleCallModel, Integer> stringSearchFilter) {

		// Only the compound filter changes here; the graph indexes are not recomputed.
		waitCursorWrappedOp(() -> {
			filterController.setStringSearchFilter(stringSearchFilter);
			updateProxyRowFilter();
			fireFilterChanged();
		});
	}

	@Override
	public void clearStringSearchFilter() {
		waitCursorWrappedOp(() -> {
			filterController.clearStringSearchFilter();
			updateProxyRowFilter();
			fireFilterChanged();
		});
	}

	@Override
	public void reevaluateFilter() {
		waitCursorWrappedOp(() -> {
			filterController.reevaluateFilter();
			updateProxyRowFilter();
			fireFilterChanged();
		});
	}

	public TableRowSorter<SampleCallModel> getFilteredRowSorter() {
		return filteredRowSorter;
	}

	/**
	 * Callers register their root components here to get wait cursors during filter work.
	 */
	public ModelFilterCoordinationObservers getCoordinationObserverManager() {
		return stateChangeObserver;
	}

	/**
	 * The finally block restores the cursors even when the operation throws.
	 */
	private void waitCursorWrappedOp(Runnable r) {
		stateChangeObserver.beginFilterCalculations();

		try {
			r.run();
		} finally {
			stateChangeObserver.finishFilterCalculations();
		}
	}

}
