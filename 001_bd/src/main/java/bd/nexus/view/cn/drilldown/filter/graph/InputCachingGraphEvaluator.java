/*
 * A sequential evaluator that also records, for chosen nodes, the input each one received during
 * processing. Nodes must be added with addWatchedNode before evaluation for their input to be
 * captured. The cache maps each node to its input data keyed by input endpoint, and a later
 * processing of the same node replaces its entry.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InputCachingGraphEvaluator extends SequentialGraphEvaluator {
    private Set<FilterNode> watchNodes = new HashSet<>();
    private Map<FilterNode,Map<Edge.Endpoint,TaggedIndexes>> inputCache = new HashMap<>();

    public InputCachingGraphEvaluator(FilterGraph filterGraph) {
        super(filterGraph);
    }

    public void addWatchedNode(FilterNode node) {
        watchNodes.add(node);
    }

    @Override
    protected void processInputs(FilterNode filterNode, Map<Edge.Endpoint, TaggedIndexes> edgeData) {
        // The base processing runs first; the map passed in is then stored as is, not copied.
        super.processInputs(filterNode, edgeData);
        if (watchNodes.contains(filterNode)) {
            inputCache.put(filterNode, edgeData);
        }
    }

    /**
     * Returns null for a node that is not watched or has not yet been processed.
     */
    public Map<Edge.Endpoint, TaggedIndexes> getCachedInput(FilterNode node) {
        return inputCache.get(node);
    }

    public List<Integer> getCachedInput(FilterNode node, String identifier) {
        Map<Edge.Endpoint,TaggedIndexes> nodeInput = getCachedInput(node);
        // Endpoint equality is by value, so a newly built endpoint finds the cached entry for that
        // node and input name.
        Edge.Endpoint identifiedInput = new Edge.Endpoint(node,identifier);

        // A NullPointerException is thrown if the node has no cached input or has no input under
        // that identifier.
        return nodeInput.get(identifiedInput).getIndexesList();
    }
}
