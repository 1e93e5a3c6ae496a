/*
 * Builds the tabbed view of the copy number, allelic, sequence variant and SV filter pipelines. It
 * takes each pipeline's node list from the BuiltinFilter and removes nodes tied to data types that
 * aren't loaded, or to sources the preferences don't report. Nodes that end up in none of the
 * first three lists are marked inactivated and passed to the inactivation controller. One
 * EventFilterTabPanel is then built per pipeline, all sharing the same controllers. Only tabs for
 * loaded data types are added, but all four panels are always created, so setGearAction,
 * setEditable and rerender never meet a null panel.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.uiutil.I18nFilterNodesLabels;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class EventFilterPipelineView extends JTabbedPane {

	private EventFilterTabPanel cnTab = null;
	private EventFilterTabPanel aohTab = null;
    private EventFilterTabPanel seqvarTab = null;
    private EventFilterTabPanel svTab = null;

    private NodeBypassController nodeBypassController;
    private NodeInactivationController nodeInactivationController;
    private LockableFilterNodeController nodeLockController;

    private ModelFilterCoordinationObservers cursorUpdater;

    /**
     * Receives the plain bypass controller when the short constructor is used.
     */
    private NodeBypassController bypassIntentController;
    private MatchingSampleCountDataManager regionMatchData;

    /**
     * Pixels moved per scroll-bar unit step in every tab's vertical scroller.
     */
    static int SCROLL_SPEED = 4;
	
	/**
     * @param builtinFilter filter graph providing the pipeline nodes
     * @param hasLinkedSampleFilter true to keep the linked-sample filters in the copy number and
     *                              sequence variant pipelines; false to remove them
     */
    public EventFilterPipelineView(PrefTree prefTree,
            BuiltinFilter builtinFilter, boolean hasLinkedSampleFilter,
			NodeBypassController nodeBypassController,
			NodeInactivationController nodeInactivationController,
			LockableFilterNodeController nodeLockController,
			NodeBypassController bypassIntentController, MatchingSampleCountDataManager regionMatchData,
			ModelFilterCoordinationObservers cursorUpdater) {
        this.nodeBypassController = nodeBypassController;
        this.nodeLockController = nodeLockController;
		this.nodeInactivationController = nodeInactivationController;
        this.bypassIntentController = bypassIntentController;
		this.regionMatchData = regionMatchData;
		this.cursorUpdater = cursorUpdater;
        initComps(prefTree, builtinFilter, hasLinkedSampleFilter);
    }

	/**
	 * Constructor for use with the PrefTree version of the Filter pane.
	 * Uses the bypass controller as bypass intent controller and has no
	 * region match data.
	 * */
	public EventFilterPipelineView(PrefTree prefTree, BuiltinFilter builtinFilter,
			NodeBypassController nodeBypassController,
			NodeInactivationController nodeInactivationController,
			LockableFilterNodeController nodeLockController) {
		this.nodeBypassController = nodeBypassController;
        this.nodeLockController = nodeLockController;
		this.nodeInactivationController = nodeInactivationController;
        bypassIntentController = nodeBypassController;
		regionMatchData = null;
		// Keeps the linked-sample filters. cursorUpdater is never assigned here, so it stays null,
		// as regionMatchData does.
		initComps(prefTree, builtinFilter, true);
	}

    private void initComps(PrefTree prefTree, BuiltinFilter builtinFilter, boolean hasLinkedSampleFilter) {
        List<PipelineFilterNode> cnNodes = builtinFilter.getCNPipelineNodes();
        List<PipelineFilterNode> snpNodes = builtinFilter.getSNPPipelineNodes();
        List<PipelineFilterNode> seqVarNodes = builtinFilter.getSeqVarPipelineNodes();
        List<PipelineFilterNode> svNodes = builtinFilter.getSvPipelineNodes();

        // Drop the linked-sample filters when they are not wanted.
        if(!hasLinkedSampleFilter) {
            seqVarNodes.remove(builtinFilter.getSeqVarLinkedSampleFilter());
            cnNodes.remove(builtinFilter.getCnLinkedSampleFilter());
        }

        // Affiliates are nodes of one pipeline that depend on another data type; for example, with
        // no copy number data loaded, the CN-affiliated nodes are dropped from the allelic list.
        if(!prefTree.hasLoadedCNOrDefault()) {
            snpNodes.removeAll(builtinFilter.getCNAffiliates());
        }
        if(!prefTree.hasLoadedSNPOrDefault()) {
            cnNodes.removeAll(builtinFilter.getSnpAffiliates());
        }
        if(!prefTree.hasLoadedSNVOrDefault()) {
            snpNodes.removeAll(builtinFilter.getSeqVarAffiliates());
            cnNodes.removeAll(builtinFilter.getSeqVarAffiliates());
        }
        if(!prefTree.hasLoadedSvOrDefault()) {
            svNodes.removeAll(builtinFilter.getSvAffiliates());
        }
        // The next three removals hide source-specific filters unless the preferences report that
        // source.
        if(!prefTree.isOgmBamMsr()) {
            cnNodes.remove(builtinFilter.getCnConfScoreFilter());
        }
        if(!prefTree.isOgmVcfCn()) {
            cnNodes.remove(builtinFilter.getCnVcfTagFilter());
        }
        if(!prefTree.isOgmSv()) {
            svNodes.remove(builtinFilter.getSvPcntBngFilter());
        }

        // Anything removed above ends up hidden and inactivated, except SV nodes: they are not in
        // getAllPipelineNodes, so none of them counts as hidden here.
        inactivateHiddenNodes(builtinFilter, cnNodes, snpNodes, seqVarNodes);

        // All four panels are built even for data types without a tab, because the methods below
        // call them unconditionally.
        cnTab = new EventFilterTabPanel(builtinFilter, prefTree, cnNodes,
                nodeBypassController, nodeInactivationController, nodeLockController, regionMatchData,
                bypassIntentController, cursorUpdater);
        aohTab = new EventFilterTabPanel(builtinFilter, prefTree, snpNodes,
                nodeBypassController, nodeInactivationController, nodeLockController, regionMatchData,
                bypassIntentController, cursorUpdater);
        seqvarTab = new EventFilterTabPanel(builtinFilter, prefTree, seqVarNodes,
                nodeBypassController, nodeInactivationController, nodeLockController, regionMatchData,
                bypassIntentController, cursorUpdater);
        svTab = new EventFilterTabPanel(builtinFilter, prefTree, svNodes,
                nodeBypassController, nodeInactivationController, nodeLockController, regionMatchData,
                bypassIntentController, cursorUpdater);

        // Tabs are added in a fixed order (copy number, allelic, sequence variants, SV) and only
        // for loaded types.
        if(prefTree.hasLoadedCNOrDefault()) {
            JScrollPane cnScroll = new JScrollPane(cnTab, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            cnScroll.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
            add(I18nFilterNodesLabels.translate("Copy Number"), cnScroll);
        }
        if(prefTree.hasLoadedSNPOrDefault()) {
            JScrollPane aohScroll = new JScrollPane(aohTab, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            aohScroll.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
            add(I18nFilterNodesLabels.translate("Allelic"), aohScroll);
        }
        if(prefTree.hasLoadedSNVOrDefault()) {
            JScrollPane seqVarScroll = new JScrollPane(seqvarTab, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            seqVarScroll.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
            add("Sequence Variants", seqVarScroll);
        }
        if(prefTree.hasLoadedSvOrDefault()) {
            JScrollPane svScroll = new JScrollPane(svTab, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            svScroll.getVerticalScrollBar().setUnitIncrement(SCROLL_SPEED);
            add(I18nFilterNodesLabels.translate("SV Events"), svScroll);
        }
    }

    private void inactivateHiddenNodes(BuiltinFilter builtinFilter, Collection<PipelineFilterNode> visibleCnNodes,
                                       Collection<PipelineFilterNode> visibleSnpNodes,
                                       Collection<PipelineFilterNode> visibleSeqVarNodes) {
        // Starts from every pipeline node and subtracts the three visible lists. A node counts as
        // hidden only if it was removed from every list it belonged to; for example, a
        // sequence-variant affiliate dropped from the CN and allelic lists stays visible while it
        // remains in the sequence variant list.
        Set<PipelineFilterNode> hiddenNodes = builtinFilter.getAllPipelineNodes();
        hiddenNodes.removeAll(visibleCnNodes);
        hiddenNodes.removeAll(visibleSnpNodes);
        hiddenNodes.removeAll(visibleSeqVarNodes);
        for (PipelineFilterNode node : hiddenNodes) {
            node.setInactivated(true);
        }
        // The controller receives the same set that was just inactivated.
        nodeInactivationController.setHiddenNodes(hiddenNodes);
    }

    /**
     * Panels not added as tabs also get the action, which keeps all four panels configured the
     * same way.
     */
    void setGearAction(FilterCompSettingAction action) {
		cnTab.setGearAction(action);
		aohTab.setGearAction(action);
        seqvarTab.setGearAction(action);
        svTab.setGearAction(action);
    }
    
    void setEditable(boolean editable) {
		cnTab.setEditable(editable);
		aohTab.setEditable(editable);
        seqvarTab.setEditable(editable);
        svTab.setEditable(editable);
	}

	void rerender() {
        cnTab.rerender();
        aohTab.rerender();
        seqvarTab.rerender();
        svTab.rerender();
    }

}
