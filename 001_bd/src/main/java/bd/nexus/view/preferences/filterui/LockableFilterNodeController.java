/*
 * Disables the UI items of the CN_PANEL, SNP_PANEL and SEQVAR_PANEL nodes while the
 * "PANEL_FILTER_LOCK" preference is enabled, and leaves other nodes' items untouched. The lock
 * preference is looked up once at construction, and its current state is read at each sync.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter.NodeIdentifier;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;

import java.awt.Component;
import java.util.EnumSet;
import java.util.Map;

public class LockableFilterNodeController extends AbstractFilterNodeLinkedUIController<Component> {


    private static EnumSet<NodeIdentifier> relevantNodes = EnumSet.of(
            NodeIdentifier.CN_PANEL,
            NodeIdentifier.SNP_PANEL,
            NodeIdentifier.SEQVAR_PANEL
    );



    /**
     * Fetched once from the tree's name map; if the tree holds no entry of that name it is null.
     */
    protected EventFilterPreferenceValue lockPref;


    public LockableFilterNodeController(PrefTree prefTree, BuiltinFilter builtinFilter) {

        super(prefTree, builtinFilter);
        lockPref = getLockPref(prefTree);
    }


    private EventFilterPreferenceValue getLockPref(PrefTree prefTree) {

        Map<String, EventFilterPreference> prefsByName = prefTree.getEventFilterPreferencesByName();
        return (EventFilterPreferenceValue) prefsByName.get("PANEL_FILTER_LOCK");
    }





    @Override
    protected void syncItemStateFromNode(Component item, PipelineFilterNode node) {

        NodeIdentifier id = nodeIdentifiers.get(node);
        if (relevantNodes.contains(id)) {
            // Lock on means disabled, lock off means enabled.
            item.setEnabled(!lockPref.isEnabled());
        }
    }
}
