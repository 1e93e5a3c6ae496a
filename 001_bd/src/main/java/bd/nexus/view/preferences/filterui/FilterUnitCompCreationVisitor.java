/*
 * Builds the diagram component for each filter node by visiting it. Every node gets its settings
 * ContentCreator from the content-creator visitor and is wrapped in a FilterUnitComponent wired to
 * the shared bypass, inactivation, lock and cursor controllers, while region-match nodes get a
 * RegionMatchComponent instead. Per-type overrides then add markers: a linked-preference indicator
 * for cross-tab filters, an inclusion marker for type and consequence filters, and data-transfer
 * arrows when a node exchanges events with more than one counted neighbour. Those arrow checks
 * read the built-in filter graph and the preference tree's state at the moment each node is
 * visited.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinationObservers;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterGraph;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.ClassificationFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.CnWithSnpFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.FilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.RegionMatchFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarCompoundFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarConsequenceFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarInterestLevelFilterNode;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarLinkedSampleFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SeqVarTypeFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.SnpWithSeqVarFilter;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.AbstractNodeVisitor;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Set;

// This Visitor class is to return a filter unit component for display in the main filter view.
// The node type visitor has turned into more of a "get me the right component with the right
// settings for this node" deal.
public class FilterUnitCompCreationVisitor extends AbstractNodeVisitor<FilterUnitComponent> {

	// a side decorator is only shown when a node has more valid
	// incoming/outgoing edges than this
	private static int MIN_NODE_EDGE_FOR_SIDE_DECO = 1;


	/**
	 * Applied to each node to produce the ContentCreator behind the component's gear button.
	 */
	private FilterContentCreatorVisitor prefActionMaker;
	private NodeBypassController nodeBypassController;
	private NodeInactivationController nodeInactivationController;
	private LockableFilterNodeController nodeLockController;
	/**
	 * Used only by region-match components, together with bypassIntentController.
	 */
	private MatchingSampleCountDataManager regionMatchData;
	private NodeBypassController bypassIntentController;
	private BuiltinFilter builtinFilter;
	private PrefTree prefTree;
	/**
	 * Passed into every component created here, so all of them share one cursor coordination
	 * observer.
	 */
	private ModelFilterCoordinationObservers cursorUpdator;

	public FilterUnitCompCreationVisitor(PrefTree prefTree,
			BuiltinFilter builtinFilter,
			NodeBypassController bypassController,
			NodeInactivationController nodeInactivationController,
			LockableFilterNodeController nodeLockController,
			FilterContentCreatorVisitor contentCreatorMaker,
			MatchingSampleCountDataManager regionMatchData,
			NodeBypassController bypassIntentController,
			ModelFilterCoordinationObservers cursorUpdater) {

		super(true);

		nodeBypassController=bypassController;
		this.nodeInactivationController=nodeInactivationController;
		this.nodeLockController=nodeLockController;
		this.regionMatchData=regionMatchData;
		this.bypassIntentController=bypassIntentController;
		this.cursorUpdator=cursorUpdater;
		this.builtinFilter=builtinFilter;
		this.prefTree=prefTree;
		prefActionMaker = contentCreatorMaker;
	}

	@Override
	public FilterUnitComponent visitAbstractPipelineNode(AbstractPipelineNode node) {
		// The node dispatches back into the content-creator visitor, so the settings panel matches
		// the node's concrete type.
		ContentCreator contents = node.accept(prefActionMaker);
		return new FilterUnitComponent(node, contents, cursorUpdator,
				nodeBypassController, nodeInactivationController,
				nodeLockController);
	}

	@Override
	public FilterUnitComponent visitPanelFilter(PanelFilter node) {
		// The base visitor builds the component for this type; it is then flagged as having
		// preferences linked across tabs, which adds the link indicator to the gear icon and a
		// line to its tooltip.
		FilterUnitComponent unitComp = super.visitPanelFilter(node);
		unitComp.setGlobal(true);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitClassificationFilter(ClassificationFilter node) {
		FilterUnitComponent unitComp = super.visitClassificationFilter(node);
		unitComp.setGlobal(true);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitRegionMatchFilter(RegionMatchFilter node) {
		// Region-match nodes get their own component type, fed the match count data and the
		// bypass-intent controller rather than the plain bypass controller.
		ContentCreator contents = node.accept(prefActionMaker);
		FilterUnitComponent unitComp = new RegionMatchComponent(node, contents,
				nodeInactivationController, nodeLockController, regionMatchData,
				bypassIntentController, cursorUpdator);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitCnWithSnpFilter(CnWithSnpFilter node) {
		FilterUnitComponent unitComp = super.visitCnWithSnpFilter(node);
		// Outgoing arrows only: the icon and tooltip mark this node as forwarding its events to
		// other filters.
		if (shouldAddOutgoingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(false, true,
					"CNV events at this stage are used to filter for compound het events in Seq Var filter chain");
		}
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitCnLinkedSampleFilter(CnLinkedSampleFilter node) {
		FilterUnitComponent unitComp = super.visitCnLinkedSampleFilter(node);
		if (shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false,
					"Filtered SeqVar events are used for this filter");
		}
		// Set independently of the arrow check, so the link indicator shows even when no arrows
		// do.
		unitComp.setGlobal(true);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSnpWithSeqVarFilter(SnpWithSeqVarFilter node) {
		FilterUnitComponent unitComp = super.visitSnpWithSeqVarFilter(node);
		if (shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false,
					"Uses filtered Seq Var events after the Interest Level stage");
		}
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarTypeFilter(SeqVarTypeFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarTypeFilter(node);
		// Marks the node as adding events rather than removing them, which appears in the gear
		// button tooltip.
		unitComp.setInclusion(true);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarConsequenceFilter(SeqVarConsequenceFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarConsequenceFilter(node);
		unitComp.setInclusion(true);
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarInterestLevelFilter(SeqVarInterestLevelFilterNode node) {
		FilterUnitComponent unitComp = super.visitSeqVarInterestLevelFilter(node);
		if (shouldAddOutgoingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(false, true,
					"Variants at this stage are used to filter overlapping Allelic Events");
		}
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarCompoundFilter(SeqVarCompoundFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarCompoundFilter(node);
		if (shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false,
					"Filtered CNV events are used for this filter");
		}
		return unitComp;
	}

	@Override
	public FilterUnitComponent visitSeqVarLinkedSampleFilter(SeqVarLinkedSampleFilter node) {
		FilterUnitComponent unitComp = super.visitSeqVarLinkedSampleFilter(node);
		if (shouldAddIncomingSideDeco(node, builtinFilter.getGraph(), prefTree)) {
			unitComp.addSideDecorator(true, false,
					"Filtered CNV events are used for this filter");
		}
		unitComp.setGlobal(true);
		return unitComp;
	}

	/**
	 * Returns true if the node should be marked as receiving secondary data,
	 * i.e. it has more valid upstream nodes (ignoring the type splitter)
	 * than MIN_NODE_EDGE_FOR_SIDE_DECO.
	 * @param node
	 * @param graph
	 * @param prefTree
	 */
	private boolean shouldAddIncomingSideDeco(PipelineFilterNode node,
			FilterGraph graph, PrefTree prefTree) {
		// Direct upstream neighbours in the built-in graph; only those that are counted below
		// decide whether arrows show.
		Set<FilterNode> inputs = graph.getUpstreamNodes(node);

		// the type splitter does not count as an input
		int validInputCount=0;
		for (FilterNode input: inputs) {
			// Identity comparison against the single type-splitter node, which is skipped even
			// when it would pass the validity check.
			if (input==builtinFilter.getTypeSplitterFilter()) {
				continue;
			}
			if (isAffiliationValid(input, prefTree)) {
				validInputCount++;
			}
		}

		// With the threshold of 1, at least two counted inputs are needed; for example, inputs of
		// the type splitter, one node passing isAffiliationValid and one failing it count as 1, so
		// no arrow is added.
		return validInputCount > MIN_NODE_EDGE_FOR_SIDE_DECO;
	}

	/**
	 * Essentially the same as shouldAddIncomingSideDeco() but considers
	 * the downstream nodes instead
	 * @param node
	 * @param graph
	 * @param prefTree
	 */
	private boolean shouldAddOutgoingSideDeco(PipelineFilterNode node,
			FilterGraph graph, PrefTree prefTree) {
		// Unlike the incoming check, the type splitter is not excluded here, so it counts like any
		// other valid neighbour.
		Set<FilterNode> outputs = graph.getDownstreamNodes(node);

		int validOutputCount=0;
		for (FilterNode output: outputs) {
			if (isAffiliationValid(output, prefTree)) {
				validOutputCount++;
			}
		}

		return validOutputCount > MIN_NODE_EDGE_FOR_SIDE_DECO;
	}

	/**
	 * A neighbour in the CN, SNP or SeqVar pipeline set counts only when the matching prefTree
	 * check returns true; the sets are tested in that order, so a node in several takes the first
	 * match, and a node in none always counts.
	 */
	private boolean isAffiliationValid(FilterNode affiliate, PrefTree prefTree) {
		if (builtinFilter.getCNPipelineNodes().contains(affiliate)) {
			return prefTree.hasLoadedCNOrDefault();
		} else if (builtinFilter.getSNPPipelineNodes().contains(affiliate)) {
			return prefTree.hasLoadedSNPOrDefault();
		} else if (builtinFilter.getSeqVarPipelineNodes().contains(affiliate)) {
			return prefTree.hasLoadedSNVOrDefault();
		}
		return true;
	}
}
