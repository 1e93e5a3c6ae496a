/*
 * A filter graph whose adjacency is built once in the constructor, with no public method to change
 * it afterwards. Every node gets empty outgoing and incoming edge sets first, and then each edge
 * is added to its source's outgoing set and its destination's incoming set, so the neighbour
 * queries are plain map lookups.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImmutableFilterGraph implements FilterGraph {
    Set<FilterNode> nodes;
    Set<Edge> edges;
    Map<FilterNode, Set<Edge>> outgoing, incoming;
    Edge.Endpoint start, end;

    public ImmutableFilterGraph(Set<FilterNode> nodes, Set<Edge> edges, Edge.Endpoint start, Edge.Endpoint end) {
        // The given sets are copied into new ones, so later changes to the caller's sets do not
        // change the graph.
        this.nodes = new HashSet<>(nodes.size());
        this.edges = new HashSet<>(edges.size());

        outgoing = new HashMap<>();
        incoming = new HashMap<>();
        // Nodes are added before edges because addEdge reads the sets that addNode creates; an
        // edge that touches a node outside the set fails with a NullPointerException.
        for(FilterNode n : nodes) addNode(n);
        for(Edge e : edges) addEdge(e);

        // The start and end endpoints are stored as given, without checking that their nodes
        // belong to the graph.
        this.start = start;
        this.end = end;
    }

    @Override
    public Set<FilterNode> getNodes() {
        return nodes;
    }

    @Override
    public Set<Edge> getEdges() {
        return edges;
    }

    @Override
    public Edge.Endpoint getStart() { return start; }

    @Override
    public Edge.Endpoint getEnd() { return end; }


    @Override
    public FilterNode getStartNode() {
        return getStart().node;
    }

    @Override
    public FilterNode getEndNode() {
        return getEnd().node;
    }

    @Override
    public Set<Edge> getOutgoingEdges(FilterNode f) {
        Set<Edge> outgoingSet = outgoing.get(f);
        // An unknown node throws an IllegalArgumentException instead of returning null; a known
        // node with no edges returns an empty set.
        if (outgoingSet == null) throw new IllegalArgumentException("Unknown node");
        return outgoingSet;
    }

    @Override
    public Set<FilterNode> getDownstreamNodes(FilterNode node) {
        Set<FilterNode> downstream = new HashSet<>();
        // Collecting into a set merges parallel edges, so two edges from this node to the same
        // node yield that node once.
        for (Edge edge : getOutgoingEdges(node)) downstream.add(edge.dest.node);
        return downstream;
    }

    @Override
    public Set<Edge> getIncomingEdges(FilterNode f) {
        Set<Edge> incomingSet = incoming.get(f);
        if (incomingSet == null) throw new IllegalArgumentException("Unknown node");
        return incomingSet;
    }

    @Override
    public Set<FilterNode> getUpstreamNodes(FilterNode node) {
        Set<FilterNode> upstream = new HashSet<>();
        for (Edge edge : getIncomingEdges(node)) upstream.add(edge.source.node);
        return upstream;
    }



    protected void addNode(FilterNode f) {
        nodes.add(f);
        // The guards keep the existing edge sets if a node is added again.
        if (!outgoing.containsKey(f)) outgoing.put(f, new HashSet<>());
        if (!incoming.containsKey(f)) incoming.put(f, new HashSet<>());
    }

    /**
     * Both end nodes must already have been added, since their edge sets are read without a null
     * check.
     */
    protected void addEdge(Edge edge) throws IllegalArgumentException {
        edges.add(edge);

        FilterNode sourceNode = edge.source.node;
        Set<Edge> outgoingSet = outgoing.get(sourceNode);
        outgoingSet.add(edge);

        FilterNode destNode = edge.dest.node;
        Set<Edge> incomingSet = incoming.get(destNode);
        incomingSet.add(edge);
    }
}
