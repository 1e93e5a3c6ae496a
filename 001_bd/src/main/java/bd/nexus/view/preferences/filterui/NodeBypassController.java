/*
 * Ties each node's toggle button to the shared "Node Bypass" preference: a selected button means
 * the node runs, and an unselected one means it is bypassed. A click writes the bypass flag for
 * the node's whole settings group and fires a preferences-changed event. Syncing copies the node's
 * bypass state back to the button and hides the buttons of nodes that cannot filter events.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter.NodeIdentifier;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.BypassPreference;
import bd.nexus.view.preferences.EventFilterPreference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;

class NodeBypassController extends AbstractFilterNodeLinkedUIController<AbstractButton> implements ActionListener {

    protected BypassPreference bypassPreference;
    protected BuiltinFilter builtinFilter;


    public NodeBypassController(PrefTree prefTree, BuiltinFilter builtinFilter) {

        super(prefTree, builtinFilter);
        this.builtinFilter = builtinFilter;
        this.bypassPreference = getBypassPreference(prefTree);
    }


    private BypassPreference getBypassPreference(PrefTree prefTree) {

        Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
        return (BypassPreference) prefsByName.get("Node Bypass");
    }




    /**
     * Reads the preference afresh from the tree rather than using the cached field.
     */
    boolean isBypassed(NodeIdentifier node) {

        EnumSet<NodeIdentifier> bypassedNodes = getBypassPreference(prefTree).getBypassedNodeIdentifiers();
        return bypassedNodes.contains(node);
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        AbstractButton item = (AbstractButton) e.getSource();
        PipelineFilterNode node = itemNode.get(item);
        // Inverted: a cleared button bypasses the node.
        boolean bypass = !item.isSelected();

        setBypassPreference(node, bypass);
        prefTree.fireFilterPreferencesChanged();

    }

    /**
     * Writes the preference for every given node but fires no change event, unlike a click.
     */
    public void setBypassAll(Collection<PipelineFilterNode> nodes, boolean bypass) {
        for(PipelineFilterNode node: nodes) {
            setBypassPreference(node, bypass);
        }
    }



    @Override
    protected void syncItemStateFromNode(AbstractButton item, PipelineFilterNode node) {

        item.setSelected(!node.isBypass());
        // Nodes that might never filter events get no visible toggle.
        item.setVisible(node.mightFilterEvents());
    }




    private void setBypassPreference(PipelineFilterNode node, boolean bypassMode) {

        // Every node in the settings group gets the same mode, so grouped nodes toggle together.
        Set<PipelineFilterNode> settingsGroup = builtinFilter.getSettingsGroup(node);
        for(PipelineFilterNode nodeInGroup: settingsGroup) {
            NodeIdentifier nodeIdentifier = nodeIdentifiers.get(nodeInGroup);
            bypassPreference.setBypass(nodeIdentifier, bypassMode);
        }
    }
}
