package bd.nexus.view.cn.drilldown.filter.graph.node;

/**
 * Listener for a change to a FilterNode.
 */
public interface FilterNodeListener {

    /**
     * Inform listeners that a node's set of accepted preferences has changed.
     */
    void filterNodeChanged( FilterNode node );
}
