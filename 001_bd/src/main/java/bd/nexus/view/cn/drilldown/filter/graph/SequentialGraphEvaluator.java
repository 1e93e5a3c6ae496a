package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.Edge.Endpoint;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/** A {@link GraphEvaluator} that visits each node in a topological order, and filters samples sequentially.
 */
public class SequentialGraphEvaluator extends GraphEvaluator {
	
	/**
	 * Counts from the most recent filter() run, keyed by input or output endpoint; cleared at the
	 * start of each run, so sizes are null until a run reaches that endpoint.
	 */
	private Map<Endpoint, Integer> latestResultCounts;
	
	/** Constructor for a {@link SequentialGraphEvaluator}.
	 * @param filterGraph The {@link FilterGraph} input to the {@link GraphEvaluator}.
	 */
	public SequentialGraphEvaluator(FilterGraph filterGraph) {
		this.filterGraph = filterGraph;
		latestResultCounts = new HashMap<Endpoint, Integer>();
	}
	
	/** Generates a topological order of nodes in the filterGraph.
	 * @return The topological order of the {@link FilterNode}s.
	 */
	public List<FilterNode> topologicalSort() {
		/* Depth-first search: each node is prepended only after all of its downstream
		 * nodes, so every node ends up before the nodes it points to. */
		List<FilterNode> sortedNodes = new ArrayList<FilterNode>();
		
		Set<FilterNode> graphNodes = filterGraph.getNodes();
		
		Set<FilterNode> visitMark = new HashSet<FilterNode>();
		for (FilterNode n : graphNodes) {
			visit(n, sortedNodes, visitMark);
		}
		
		return sortedNodes;
	}
	
	/**
	 * visitMark holds only the nodes on the current DFS path, so meeting one again means a back
	 * edge, i.e. a cycle; finished nodes are recognised through sortedNodes instead.
	 */
	private void visit(FilterNode n, List<FilterNode> sortedNodes, Set<FilterNode> visitMark) {
		if (visitMark.contains(n)) {
			throw new RuntimeException("FilterGraph has a cycle");
		}
		// A linear scan, so the whole sort is quadratic in node count; finished nodes are skipped
		// so shared descendants are placed once.
		if (sortedNodes.contains(n)) {
			return;
		}
		
		visitMark.add(n);
		for (FilterNode m : filterGraph.getDownstreamNodes(n)) {
			visit(m, sortedNodes, visitMark);
		}
		// Prepending after all downstream nodes are placed keeps every node ahead of everything it
		// feeds.
		sortedNodes.add(0, n);
		// Removed after placement so a node reached again by another path is seen as finished
		// rather than as a cycle.
		visitMark.remove(n);
	}

	@Override
	public Integer getNodeInputSize(FilterNode filterNode, String inputIdentifier) {
		Endpoint endpoint = new Endpoint(filterNode, inputIdentifier);
		return latestResultCounts.get(endpoint);
	}

	@Override
	public Integer getNodeOutputSize(FilterNode filterNode, String outputIdentifier) {
		Endpoint endpoint = new Endpoint(filterNode, outputIdentifier);
		return latestResultCounts.get(endpoint);
	}
	
	@Override
	public void setInput(List<Integer> indexes) {
		this.input = indexes;
	}
	
	/** Finds all the data entries with the {@link FilterNode} that matches the target node as
	 * the destination endpoint. Removes all the entries from relevantResults, and returns them
	 * in a new Map with the same {@link Endpoint} keys.
	 * @param node The destination node
	 */
	public Map<Endpoint, TaggedIndexes> removeNodeInput(Map<Endpoint, TaggedIndexes> relevantResults, FilterNode node) {
		HashMap<Endpoint, TaggedIndexes> retMap = new HashMap<Endpoint, TaggedIndexes>();
		Iterator<Entry<Endpoint, TaggedIndexes>> iter = relevantResults.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<Endpoint, TaggedIndexes> endpointEntry = iter.next();
			Endpoint endpointKey = endpointEntry.getKey();
			TaggedIndexes dataEntry = endpointEntry.getValue();
			if (node.equals(endpointKey.node)) {
				retMap.put(endpointKey, dataEntry);
				iter.remove();
			}
		}
		return retMap;
	}
	
	/** Convenience method that converts a Map with Endpoint keys to a Map with String keys,
	 * with the identifier string as the key.
	 */
	private Map<String, TaggedIndexes> unwrapEndpointKeys(Map<Endpoint, TaggedIndexes> dataByEndpoint) {
		HashMap<String, TaggedIndexes> idToData = new HashMap<String, TaggedIndexes>(dataByEndpoint.size());
		for (Entry<Endpoint, TaggedIndexes> e : dataByEndpoint.entrySet()) {
			Endpoint k = e.getKey();
			TaggedIndexes data = e.getValue();
			idToData.put(k.identifier, data);
		}
		return idToData;
	}
	
	/** Convenience method that converts a Map with string keys to a Map with Endpoint keys,
	 * with the given node as the node in the Endpoint.
	 * @param filterNode The {@link FilterNode} for which to generate Endpoint objects for.
	 */
	private Map<Endpoint, TaggedIndexes> wrapEndpointKeys(FilterNode filterNode, Map<String, TaggedIndexes> dataById) {
		Map<Endpoint, TaggedIndexes> endpointToData = new HashMap<Endpoint, TaggedIndexes>(dataById.size());
		for (Entry<String, TaggedIndexes> e : dataById.entrySet()) {
			String id = e.getKey();
			TaggedIndexes data = e.getValue();
			endpointToData.put(new Endpoint(filterNode, id), data);
		}
		return endpointToData;
	}

	@Override
	public List<Integer> filter() {
		Map<Endpoint, TaggedIndexes> relevantResults = new HashMap<Endpoint, TaggedIndexes>();
		
		// Seeds the start endpoint with the caller's indexes; the start node's input must be keyed
		// by this exact Endpoint or removeNodeInput will not find it.
		relevantResults.put(filterGraph.getStart(), new TaggedIndexes(input));
		latestResultCounts.clear();
		// Topological order ensures every upstream output has been placed in relevantResults
		// before its consumer runs.
		for (FilterNode curNode : topologicalSort()) {
			Map<Endpoint, TaggedIndexes> passData = removeNodeInput(relevantResults, curNode);
			// Counts are recorded before filtering; processInputs fails with a
			// NullPointerException if any declared input received no data.
			processInputs(curNode, passData);
			Map<String, TaggedIndexes> unitResult = curNode.filter(unwrapEndpointKeys(passData));
			Map<Endpoint, TaggedIndexes> resultData = wrapEndpointKeys(curNode, unitResult);
			processOutputs(curNode, resultData);
			
			// Stops at the end node, so nodes later in the order are never evaluated and their
			// counts stay absent.
			if (curNode.equals(filterGraph.getEnd().node)) {
				TaggedIndexes endOuput = resultData.get(filterGraph.getEnd()); 
				// Null from resultData.get here would throw; the end node must produce output at
				// the end endpoint.
				return endOuput.getIndexesList();
			} else {
				for (Edge edge : filterGraph.getOutgoingEdges(curNode)) {
					TaggedIndexes edgeResultData = resultData.get(edge.source);
					// Outputs the node did not produce are skipped, leaving that downstream input
					// empty.
					if (edgeResultData != null) {
						relevantResults.put(edge.dest, edgeResultData);
					}
				}
			}
		}
		// Reached only when no node in the sorted order equals the end endpoint's node.
		throw new RuntimeException("FilterPipeline traversal did not find its ending node");
	}

	protected void processInputs(FilterNode filterNode,
			Map<Endpoint, TaggedIndexes> edgeData) {
		for (String inputId : filterNode.getInputIdentifiers()) {
			Endpoint inputEndpoint = new Endpoint(filterNode, inputId);
			// Every declared input must be present in edgeData or this dereferences null.
			latestResultCounts.put(inputEndpoint, edgeData.get(inputEndpoint).getIndexesSize());
		}
	}

	protected void processOutputs(FilterNode filterNode,
			Map<Endpoint, TaggedIndexes> edgeData) {
		for (String outputId : filterNode.getOutputIdentifiers()) {
			Endpoint outputEndpoint = new Endpoint(filterNode, outputId);
			// Every declared output must be produced by the node or this dereferences null.
			latestResultCounts.put(outputEndpoint, edgeData.get(outputEndpoint).getIndexesSize());
		}
	}

}
