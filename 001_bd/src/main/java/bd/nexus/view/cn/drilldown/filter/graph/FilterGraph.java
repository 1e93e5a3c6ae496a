/*
 * Read-only queries over a directed graph of filter nodes joined by edges between named endpoints,
 * with a distinguished start endpoint and end endpoint.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.Set;

public interface FilterGraph {
    Set<FilterNode> getNodes();

    Set<Edge> getEdges();

    Set<Edge> getOutgoingEdges(FilterNode source);

    /**
     * The nodes reached through getOutgoingEdges; getUpstreamNodes is the mirror built from the
     * incoming edges.
     */
    Set<FilterNode> getDownstreamNodes(FilterNode source);

    Set<Edge> getIncomingEdges(FilterNode source);
    Set<FilterNode> getUpstreamNodes(FilterNode source);

    Edge.Endpoint getStart();
    Edge.Endpoint getEnd();

    FilterNode getStartNode();
    FilterNode getEndNode();
}
