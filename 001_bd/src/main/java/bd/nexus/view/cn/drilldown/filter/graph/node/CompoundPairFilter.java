package bd.nexus.view.cn.drilldown.filter.graph.node;

import legacy.bd.cgh.ValuedRegion;

/**
 * Decides which calls and gene ranges take part in compound pair filtering.
 */
public interface CompoundPairFilter {
    /**
     * Indicates whether the call at the index could be part of a compound pair, regardless
     *   of other conditions.
     *
     * @param index The index of the event
     * @return true if the index could be part of a pair
     */
    boolean couldBeInCompoundPair(Integer index);

    /**
     * @param diseaseGeneRange The range of the gene being considered
     * @param padding The padding for the comparison between the two ranges
     * @param svStartIndex Start index of the events
     * @param svEndIndex End index of the events
     * @return true if the gene should be included
     */
    boolean shouldInclude(ValuedRegion<String> diseaseGeneRange, CompoundGenePadding padding, Integer svStartIndex, Integer svEndIndex);
}
