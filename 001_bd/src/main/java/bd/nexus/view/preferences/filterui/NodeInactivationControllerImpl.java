/*
 * Greys out target nodes whenever a node mapped to them reports itself as inactivating, and keeps
 * hidden target nodes inactivated as well. The constructor turns the identifier map into one state
 * object per target node, plus a list of those states for each inactivating node. Components are
 * attached later through setNodeComponent. Each preferencesChanged call recomputes every target's
 * flag and pushes only the changed ones to the node and its components.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter.NodeIdentifier;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

class NodeInactivationControllerImpl implements NodeInactivationController {



    /**
     * One entry per inactivating node that has at least one existing target.
     */
    private final ArrayList<InactivatingNodeTargets> inactivatingNodeTargetsList = new ArrayList<>();
    /**
     * One state per distinct target node, shared by every inactivating node that lists it.
     */
    private final ArrayList<InactivatedNodeState> inactivatedNodeStates = new ArrayList<>();
    /**
     * These states serve only for node identity checks in preferencesChanged.
     */
    private final ArrayList<InactivatedNodeState> hiddenNodeStates = new ArrayList<>();



    private static class InactivatingNodeTargets {

        private final PipelineFilterNode inactivatingNode;
        private final ArrayList<InactivatedNodeState> targetNodeStates;



        private InactivatingNodeTargets(
                PipelineFilterNode inactivatingNode,
                ArrayList<InactivatedNodeState> targetNodeStates) {

            this.inactivatingNode = inactivatingNode;
            this.targetNodeStates = targetNodeStates;
        }


        /**
         * Only ever sets flags to true; preferencesChanged clears them before this runs.
         */
        private void maybeInactivateTargets() {

            if (inactivatingNode.isInactivating()) {
                for (InactivatedNodeState inactivatedNodeState : targetNodeStates) {
                    inactivatedNodeState.isInactivated = true;
                }
            }
        }
    }




    private static class InactivatedNodeState {

        private final PipelineFilterNode node;
        private final ArrayList<FilterUnitComponent> components = new ArrayList<>();
        /**
         * The flag last pushed out, so unchanged nodes and components are not touched again.
         */
        private boolean wasInactivated;
        private boolean isInactivated;



        private InactivatedNodeState(
                PipelineFilterNode node) {

            this.node = node;
        }




        private void applyStateToNodeAndComponent() {

            if (isInactivated != wasInactivated) {

                node.setInactivated(isInactivated);
                for(FilterUnitComponent component: components) {
                    component.setInactivated(isInactivated);
                }
                wasInactivated = isInactivated;
            }
        }
    }




    NodeInactivationControllerImpl(
            EnumMap<NodeIdentifier, PipelineFilterNode> nodesByIdentifier,
            EnumMap<NodeIdentifier, EnumSet<NodeIdentifier>> inactivating2inactivated) {

        // Sharing one state per id makes a target inactivated if any of its sources is: with A→{C}
        // and B→{C,D}, if only A is inactivating, C ends true and D false.
        EnumMap<NodeIdentifier, InactivatedNodeState> inactivatedNodeStatesById = new EnumMap<>(NodeIdentifier.class);

        for(Map.Entry<NodeIdentifier, EnumSet<NodeIdentifier>> entry: inactivating2inactivated.entrySet()) {

            NodeIdentifier inactivatingId = entry.getKey();
            EnumSet<NodeIdentifier> inactivatedIds = entry.getValue();

            PipelineFilterNode inactivatingNode = nodesByIdentifier.get(inactivatingId);
            // Identifiers with no node in the map are skipped, both as sources and as targets.
            if (inactivatingNode != null) {

                ArrayList<InactivatedNodeState> targetNodeStates = new ArrayList<>(inactivatedIds.size());
                for(NodeIdentifier inactivatedId: inactivatedIds) {

                    InactivatedNodeState targetNodeState = inactivatedNodeStatesById.get(inactivatedId);
                    if (targetNodeState == null) {
                        PipelineFilterNode inactivatedNode = nodesByIdentifier.get(inactivatedId);
                        if (inactivatedNode != null) {
                            targetNodeState = new InactivatedNodeState(inactivatedNode);
                            inactivatedNodeStatesById.put(inactivatedId, targetNodeState);
                        }
                    }
                    if (targetNodeState != null)
                        targetNodeStates.add(targetNodeState);
                }

                if (!targetNodeStates.isEmpty()) {
                    inactivatingNodeTargetsList.add(new InactivatingNodeTargets(inactivatingNode, targetNodeStates));
                }
            }
        }

        // Only target nodes get a state here, so a hidden node that is no target is never pushed a
        // flag.
        inactivatedNodeStates.addAll(inactivatedNodeStatesById.values());
    }

    @Override
    public void setHiddenNodes(Set<PipelineFilterNode> hiddenNodes) {

        // Each call appends, and hidden nodes from earlier calls stay.
        for(PipelineFilterNode hiddenNode: hiddenNodes) {

            InactivatedNodeState hiddenNodeState = new InactivatedNodeState(hiddenNode);
            hiddenNodeState.isInactivated = true;
            hiddenNodeStates.add(hiddenNodeState);
        }
    }

    @Override
    public void setNodeComponent(PipelineFilterNode node, FilterUnitComponent component) {
        for(InactivatedNodeState inactivatedNodeState: inactivatedNodeStates) {
            // Components of non-target nodes are dropped; one node may gain several components.
            if (inactivatedNodeState.node == node) {
                inactivatedNodeState.components.add(component);
            }
        }
    }


    @Override
    public void preferencesChanged() {

        // First pass resets each target to its hidden baseline, second lets inactivating sources
        // set flags, third applies only changes. Running the second pass first would have its
        // flags wiped.
        for(InactivatedNodeState inactivatedNodeState: inactivatedNodeStates) {
            boolean isHidden = false;
            for(InactivatedNodeState hiddenNodeState: hiddenNodeStates) {
                if (inactivatedNodeState.node == hiddenNodeState.node) {
                    isHidden = true;
                    break;
                }
            }
            inactivatedNodeState.isInactivated = isHidden;
        }

        for(InactivatingNodeTargets inactivatingNodeTargets: inactivatingNodeTargetsList) {
            inactivatingNodeTargets.maybeInactivateTargets();
        }

        for(InactivatedNodeState inactivatedNodeState: inactivatedNodeStates) {
            inactivatedNodeState.applyStateToNodeAndComponent();
        }

    }

}
