package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import bd.nexus.view.cn.drilldown.sidepanel.GenePanelOverlapCalculator;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelOverlapCalculator.EventRegion;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Abstract parent class that handles and updates spatial relationships among genetic calls and genetic panels. Subclasses update internal fields of panel elements
 * and region events to keep internal lists updated according to the underlying model.
 */
public abstract class PanelEvaluator implements PanelOverlapProvider {
	/**
	 * Both caches start null; evaluate() produces no result until updatePanelCache() and
	 * updateEventsCache() have filled them.
	 */
	protected List<PanelDisplayElement> sortedPanelElements = null;
	protected List<EventRegion> sortedEvents = null;
	
	private GenePanelOverlapCalculator lastCalculationResult = null;
	
	private PanelsModel panelsModel;
	
	PanelEvaluator(PanelsModel panelsModel) {
		this.panelsModel = panelsModel;
	}
	
	public PanelsModel getPanelsModel() {
		return panelsModel;
	}
	
	/**
	 * @return Convenience method for getPanelsModel().getCurrentPanelModel()
	 */
	public SinglePanelModel getCurrentPanelModel() {
		return panelsModel.getCurrentPanelModel();
	}
	
	/**
	 * Updates the calls/events cached by subclass implementations. 
	 */
	abstract void updateEventsCache();
	
	/**
	 * Updates the cache of sorted lists of panel elements.
	 */
	void updatePanelCache() {
		// With no current panel the cache goes back to null, which makes isPanelValid() false and
		// clears the next evaluate().
		if (panelsModel.getCurrentPanelModel() != null) {
			sortedPanelElements = panelsModel.getCurrentPanelModel().getStartSortedElements();
		} else {
			sortedPanelElements = null;
		}
	}
	
	/**
	 * Evaluates the current panel/region list using the {@link GenePanelOverlapCalculator}.
	 */
	void evaluate() {
		// An empty or missing panel, or events not yet cached, drops the last result so the
		// overlap queries report nothing.
		if (isPanelValid() && sortedEvents != null) {
			GenePanelOverlapCalculator overlapcalc = new GenePanelOverlapCalculator(sortedEvents, sortedPanelElements);
			overlapcalc.calculate();
			// The result is only replaced after calculate() returns, so a throwing calculation
			// leaves the previous result in place.
			lastCalculationResult = overlapcalc;
		} else {
			lastCalculationResult = null;
		}
	}
	
	/**
	 * @return A set of panel elements overlapped by current call/region list
	 */
	private Set<PanelDisplayElement> getOverlappingElements() {
		if (lastCalculationResult != null ) {
			return lastCalculationResult.getOverlappingPanelElements();
		}
		return Collections.emptySet();
	}
	
	private Set<Integer> getOverlappingEvents() {
		if (lastCalculationResult != null ) {
			return lastCalculationResult.getOverlappingEvents();
		}
		return Collections.emptySet();
	}
	
	@Override
	public Set<Integer> getOverlapCallsForElement(PanelDisplayElement elem) {
		// Unlike the other queries this one does not guard against a missing result; call it only
		// after evaluate() ran with a valid panel.
		return lastCalculationResult.getOverlapCallsForElement(elem);
	}
	
	/**
	 * @return True if the panel elements are set and not empty
	 */
	@Override
	public boolean isPanelValid() {
		return sortedPanelElements != null && !sortedPanelElements.isEmpty();
	}
	
	@Override
	public boolean overlapsIndex(int index) {
		// The index is a model row index of the call model, as stored in each EventRegion.
		return getOverlappingEvents().contains(index);
	}
	
	@Override
	public boolean overlaps(PanelDisplayElement element) {
		return getOverlappingElements().contains(element);
	}
	
	@Override
	public int getOverlapElementsSize() {
		return getOverlappingElements().size();
	}
}
