/*
 * Does nothing on every call, for screens that need a NodeInactivationController but no
 * inactivation; it is shared through the interface constant.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;

import java.util.Set;

class NoOpNodeInactivationController implements NodeInactivationController {

    @Override
    public void preferencesChanged() { }

    @Override
    public void setNodeComponent(PipelineFilterNode node, FilterUnitComponent component) { }

    @Override
    public void setHiddenNodes(Set<PipelineFilterNode> hiddenNodes) { }

}
