package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Map;
import java.util.Set;

/**
 * Object for attaching into {@link FilterGraph}.
 */
public interface FilterNode {

    /**
     * Gets the set of identifiers for the node's inputs
     *
     * @return the identifiers for the node's inputs
     */
    Set<String> getInputIdentifiers();

    /**
     * Gets the set of identifiers for the node's outputs
     *
     * @return the identifiers for the node's outputs
     */
    Set<String> getOutputIdentifiers();

    /**
     * Runs the function
     *
     * @param inputs mapping from input identifier to the indexes/tags with which to do the filtering
     *
     * @return mapping from output identifier to the events/tags that passed the filter
     */
    Map<String, TaggedIndexes> filter(Map<String, TaggedIndexes> inputs);

    /**
     * Display name of the node; the interface itself places no rule on uniqueness or null.
     */
    String getName();

    /**
     * Renaming does not fire listeners here; call fireNodeChanged if observers must see the new
     * name.
     */
    void setName(String newName);

    /**
     * Add a listener for a possible change in this node's set of accepted preferences and/or any other changes.
     */
    void addFilterUnitListener(FilterNodeListener listener);

    /**
     * Remove a listener.
     */
    void removeFilterUnitListener(FilterNodeListener listener);

    /**
     * Inform listeners that something at or in this node has changed.
     */
    void fireNodeChanged();
    
    /**
     * Implement "Visitor" pattern design; dispatches to appropriate method
     * of given visitor.
     * 
     * @param <T> type visitor returns
     * @param visitor underlying {@link NodeVisitor}
     * 
     * @return visitor's return value
     */
    <T> T accept(NodeVisitor<T> visitor);
}
