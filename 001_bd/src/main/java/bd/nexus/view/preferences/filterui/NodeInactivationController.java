/*
 * Lets nodes grey out other nodes. It reacts to preference changes, learns which UI component
 * shows each node, and is told which nodes are hidden.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;

import java.util.Set;

public interface NodeInactivationController extends CoordinatedPreferencesListener {



    /**
     * Shared stateless instance for callers that need no inactivation.
     */
    NodeInactivationController NO_OP_NODE_ACTIVATION_CONTROLLER = new NoOpNodeInactivationController();


    void setNodeComponent(PipelineFilterNode node, FilterUnitComponent component);
    void setHiddenNodes(Set<PipelineFilterNode> hiddenNodes);



}
