package bd.nexus.view.cn.drilldown.sidepanel.modelcontroller;

import java.util.Set;

/**
 * Overlap queries against the currently evaluated panel and call list.
 */
public interface PanelOverlapProvider {
	/**
	 * Does the interval at index overlap the current panel?
	 * @param index - Index of interval to check
	 * @return True if the interval at index overlaps the panel, false else
	 */
	boolean overlapsIndex(int index);
	
	/**
	 * True if the element is overlapped by at least one event in the last evaluation.
	 */
	boolean overlaps(PanelDisplayElement element);
	
	int getOverlapElementsSize();
	
	/**
	 * @return True if the panel elements are set and not empty
	 */
	boolean isPanelValid();
	
	/**
	 * Returns the model indexes of the calls overlapping the element.
	 */
	Set<Integer> getOverlapCallsForElement(PanelDisplayElement elem);
}
