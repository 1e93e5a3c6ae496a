/*
 * Memoizes a GenomeDataColumn's per-call and per-SV-event values. The constructor installs a fixed
 * wrapper evaluator in the superclass. The overridden setEvaluator only stores the real evaluator,
 * which the wrapper calls on a cache miss. An evaluator must therefore be set before the first
 * lookup. Results stay cached until invalidateCache clears both maps, or until the one-argument
 * form drops a single call's entry. SV entries can only be cleared all at once.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import javax.swing.table.TableColumn;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;

/**
 * This class adds caching to the evaluations in {@link GenomeDataColumn}. 
 * 
 * The evaluator set via {@link #setEvaluator} is wrapped, and its results are kept per call until the cache is invalidated.
 */
public class CachingGenomeDataColumn <V, K extends Comparable<K>> extends GenomeDataColumn<V, K>
{
	private final HashMap<CallDetails, K> callDetailsCache = new HashMap<CallDetails, K>();
	private final HashMap<SvEventDetails, List<K>> svDetailsCache = new HashMap<SvEventDetails, List<K>>();
	private GenomeDataColumn.DataColumnEvaluator<K> actualEvaluator;
	
	private Object cacheUpdater;

	CachingGenomeDataColumn (String colName, SampleCallModel sampleCallModel, TableColumn column, Class<K> dataClass,
																	ValuedGenome<V> data,
																	Function<ValuedRegionList<V> , K> regionCombiner,
																	Comparator<SampleCallModel.DataValue<K>> cmp,
																	Function<List<K>, K> svCombiner)
	{
		super (colName, sampleCallModel, column, dataClass, data, regionCombiner, cmp, svCombiner);
		// Calls super.setEvaluator because this class's override would only replace
		// actualEvaluator.
		super.setEvaluator(new DataColumnEvaluator<K>() {
			
			@Override
			public K computeForCallDetails(CallDetails callDetails)
			{
				// Tests containsKey rather than a null get, so a null result is cached too and is
				// not recomputed.
				if (!callDetailsCache.containsKey(callDetails)) {
					K computedVal = actualEvaluator.computeForCallDetails(callDetails);
					callDetailsCache.put(callDetails, computedVal);
				}
				return callDetailsCache.get(callDetails);
			}

			@Override
			public List<K> computeForSvEventDetails(SvEventDetails svDetails)
			{
				if (!svDetailsCache.containsKey(svDetails)) {
					List<K> computedVal = actualEvaluator.computeForSvEventDetails(svDetails);
					svDetailsCache.put(svDetails, computedVal);
				}
				return svDetailsCache.get(svDetails);
			}
			
		});
	}
	
	/**
	 * Swapping the evaluator keeps earlier cached values; call invalidateCache to get results from
	 * the new one.
	 */
	@Override
	public void setEvaluator (DataColumnEvaluator<K> evaluator)	{
		this.actualEvaluator = evaluator;
	}
	
	public void invalidateCache()
	{
		callDetailsCache.clear();
		svDetailsCache.clear();
	}

	/**
	 * Removes only the per-call entry, and SV event entries stay cached.
	 */
	void invalidateCache (CallDetails callDetail)	{
		callDetailsCache.remove(callDetail);
	}

	void setCacheUpdater (Object cacheUpdater) {
		this.cacheUpdater = cacheUpdater;
	}
}
