/*
 * A directed link from a named output of one filter node to a named input of another. Endpoint
 * pairs a node with an identifier and defines equality by value, so endpoints built separately can
 * serve as map keys. Edge itself keeps Object's identity equality, so two edges between the same
 * endpoints are distinct objects.
 */
package bd.nexus.view.cn.drilldown.filter.graph;

import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;

import java.util.Arrays;

public class Edge {
    Endpoint source, dest;

    public Edge(FilterNode sourceUnit, String sourceIdentifier, FilterNode destUnit, String destIdentifier) {
        source = new Endpoint(sourceUnit, sourceIdentifier);
        dest = new Endpoint(destUnit, destIdentifier);
    }

    public Endpoint getSource() {
        return source;
    }

    public Endpoint getDest() {
        return dest;
    }

    public static class Endpoint {
        FilterNode node;
        String identifier;

        public Endpoint(FilterNode node, String identifier) {
            this.node = node;
            this.identifier = identifier;
        }

        @Override
        public boolean equals(Object otherObject) {
            // Accepts instances of Endpoint or any subclass; anything else, including null, is
            // unequal.
            if ((otherObject == null) || (!Endpoint.class.isAssignableFrom(otherObject.getClass()))) return false;
            Endpoint other = (Endpoint) otherObject;

            // Two endpoints are equal only when both the nodes and the identifiers are equal; a
            // null node or identifier on this side throws a NullPointerException.
            return ((node.equals(other.node)) && identifier.equals(other.identifier));
        }

        @Override
        public int hashCode() {
            // The hash is built from the same two fields as equals, which keeps the two methods
            // consistent.
            return Arrays.hashCode(new Object[]{node, identifier});
        }

        public FilterNode getNode() {
            return node;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
