/*
 * Contract for running a filter graph over row indexes: the input indexes are supplied with
 * setInput, and filter returns the result. The size queries report per-endpoint counts for a
 * node's named inputs and outputs.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.List;

public abstract class GraphEvaluator {
    /**
     * Package-private so that evaluators in this package can read the graph and the input
     * directly.
     */
    FilterGraph filterGraph;
    List<Integer> input;

    public abstract Integer getNodeInputSize(FilterNode node, String identifier);
    public abstract Integer getNodeOutputSize(FilterNode node, String identifier);


    public abstract void setInput(List<Integer> inputIndexes);
    public abstract List<Integer> filter();
}
