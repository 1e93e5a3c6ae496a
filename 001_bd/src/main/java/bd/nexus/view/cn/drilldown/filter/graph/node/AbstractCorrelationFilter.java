/*
 * Base for filter nodes that judge calls against other calls by chromosome region. It merges index
 * lists into one list sorted by region start, looking up each index's CallDetails in the model. It
 * classifies pairs of regions as upstream, overlapping or downstream. It builds a per-call boolean
 * through CorrelationFilterState, which starts from a unit's initialValue and folds in each
 * pairwise compare result.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import legacy.bd.cgh.ChromosomeRegion;

public abstract class AbstractCorrelationFilter extends BasicPipelineNode implements PipelineFilterNode {

	/**
	 * 
	 * @return A new List holding all elements of the three lists, sorted by the start
	 * of each call's region.
	 */
	protected ArrayList<Integer> getSortedCallIndexes(List<Integer> callIndexes1,
			List<Integer> callIndexes2, List<Integer> callIndexes3) {
		// Presized to the combined length so the three addAll calls never grow the list.
		ArrayList<Integer> sortedCallIndexes = new ArrayList<Integer>(
				callIndexes1.size() + callIndexes2.size() + callIndexes3.size());
		
		sortedCallIndexes.addAll(callIndexes1);
		sortedCallIndexes.addAll(callIndexes2);
		sortedCallIndexes.addAll(callIndexes3);
		
		// Reads the node's current model, so the model must be set before this runs.
		// Collections.sort is stable, so calls with equal starts keep their merged order: the
		// first list, then the second, then the third.
		CallIndexRegionStartComparator callIndexComparator = new CallIndexRegionStartComparator(model);
		Collections.sort(sortedCallIndexes, callIndexComparator);
		
		return sortedCallIndexes;
	}
	
	protected static class CallIndexRegionStartComparator implements Comparator<Integer> {

		FilterSampleCallModel model;
		
		public CallIndexRegionStartComparator(FilterSampleCallModel model) {
			this.model = model;
		}
		
		@Override
		public int compare(Integer callIndexA, Integer callIndexB) {
			CallDetails callDetailsA = model.getDetail(callIndexA);
			CallDetails callDetailsB = model.getDetail(callIndexB); 
			return ChromosomeRegion.compareByStarts(callDetailsA.region, callDetailsB.region);
		}
		
	}
	
	/** Specifies positional relationships between two ChromosomeRegions.
	 */
	enum RegionComparison {
		/** Indicates that the first ChromosomeRegion does not overlap and starts before the second.
		 */
		UPSTREAM,
		
		/** Indicates that the first ChromosomeRegion is overlapping with the second.
		 */
		OVERLAP,
		
		/** Indicates that the first ChromosomeRegion does not overlap and does not start before the second.
		 */
		DOWNSTREAM
	};
	
	/**
	 * Overlap is tested first, so overlapping regions give OVERLAP whatever their starts.
	 * Non-overlapping regions with equal starts fall to DOWNSTREAM, because only a negative start
	 * comparison counts as UPSTREAM.
	 */
	protected RegionComparison compareRegions(ChromosomeRegion firstRegion, ChromosomeRegion secondRegion) {
		if (firstRegion.overlaps(secondRegion)) {
			return RegionComparison.OVERLAP;
		} else {
			if (ChromosomeRegion.compareByStarts(firstRegion, secondRegion) < 0){
				return RegionComparison.UPSTREAM;
			} else {
				return RegionComparison.DOWNSTREAM;
			}
		}
	}
	
	public static class CorrelationFilterEntry {

		public boolean enabled;
		public final CorrelationFilterUnit filterUnit;
		
		public CorrelationFilterEntry(CorrelationFilterUnit filterUnit) {
			this.filterUnit = filterUnit;
			// Entries start disabled until something turns them on.
			this.enabled = false;
		}
		
	}
	
	public static class CorrelationFilterState {
		private CorrelationFilterUnit correlationFilterUnit;
		private boolean value;
		/**
		 * Seeds the running value from the call alone, before any comparison.
		 */
		public CorrelationFilterState(CorrelationFilterUnit correlationFilterUnit, CallDetails self) {
			this.correlationFilterUnit = correlationFilterUnit;
			this.value = correlationFilterUnit.initialValue(self);
		}
		
		/**
		 * Each call replaces the value with fold(previous value, compare result). For example, if
		 * fold is logical OR and initialValue is false, the value turns true at the first true
		 * compare and stays true.
		 */
		public void continueComparing(CallDetails self, CallDetails other) {
			this.value = correlationFilterUnit.fold(value, correlationFilterUnit.compare(self, other));
		}
		
		public boolean getValue() {
			return this.value;
		}
		
	}
	
	public static interface CorrelationFilterUnit {
		public boolean initialValue(CallDetails self);
		public boolean compare(CallDetails self, CallDetails other);
		public boolean fold(boolean accumulated, boolean result);
	}

	@Override
	public <T> T accept (NodeVisitor<T> visitor) {
		return visitor.visitAbstractCorrelationFilter(this);
	}
	
}
