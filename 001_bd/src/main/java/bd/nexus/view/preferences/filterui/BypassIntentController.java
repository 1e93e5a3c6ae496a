/*
 * Records, for each filter node, the bypass state the preferences intend, learned whenever
 * syncItemStateFromNode runs, and overrides the actual node state around match-data updates.
 * updateStarted forces every recorded node into bypass and updateEnded restores the recorded
 * intentions. In both cases the filter coordinator reevaluates only if some node's bypass flag
 * actually changed.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterCoordinator;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;

/**
 * Specialization of {@link NodeBypassController} that also listens on MatchingSampleCountDataManager: while its data is
 * being updated, all managed filter nodes are bypassed; afterwards, the bypass state intended by the preferences is restored.
 */
public class BypassIntentController extends NodeBypassController implements MatchingSampleCountDataManager.MatchDataUpdateListener {
	private ModelFilterCoordinator modelFilterCoordinator;
	private MatchingSampleCountDataManager regionMatchData;
	/**
	 * Filled only by syncItemStateFromNode, so nodes never synced are left alone by updateStarted
	 * and updateEnded.
	 */
	private Map<PipelineFilterNode, Boolean> nodeIntendedBypass;

	public BypassIntentController(PrefTree prefTree, BuiltinFilter builtinFilter, ModelFilterCoordinator modelFilterCoordinator, MatchingSampleCountDataManager regionMatchData) {
		super(prefTree, builtinFilter);
		this.modelFilterCoordinator = modelFilterCoordinator;
		this.regionMatchData = regionMatchData;
		nodeIntendedBypass = new HashMap<>();
	}

	@Override
	public void updateStarted() {
		Set<PipelineFilterNode> allManagedNodes = nodeIntendedBypass.keySet();
		boolean changed = setActualBypassAll(allManagedNodes, true);
		if (changed) {
			modelFilterCoordinator.reevaluateFilter();
		}
	}

	@Override
	public void updateEnded() {
		boolean changed = setActualBypassAll(nodeIntendedBypass);
		if (changed) {
			modelFilterCoordinator.reevaluateFilter();
		}
	}

	@Override
	public void dataUpdated(String chrname) {
		//do nothing: no per-chromosome handling needed
	}

	private boolean setActualBypassAll(Collection<PipelineFilterNode> nodes, boolean bypass) {
		boolean anyChanged = false;

		for (PipelineFilterNode node : nodes) {
			// The difference is checked before setBypass so the result reports whether this call
			// altered any node.
			anyChanged |= node.isBypass() != bypass;
			node.setBypass(bypass);
		}

		return anyChanged;
	}

	private boolean setActualBypassAll(Map<PipelineFilterNode, Boolean> nodeBypass) {
		boolean anyChanged = false;

		for (Map.Entry<PipelineFilterNode, Boolean> entry : nodeBypass.entrySet()) {
			PipelineFilterNode node = entry.getKey();
			Boolean bypass = entry.getValue();
			// Values are stored from a primitive boolean, so unboxing here does not meet null.
			anyChanged |= node.isBypass() != bypass;
			node.setBypass(bypass);
		}

		return anyChanged;
	}

	@Override
	protected void syncItemStateFromNode(AbstractButton item, PipelineFilterNode node) {
		Set<BuiltinFilter.NodeIdentifier> bypassedNodes = bypassPreference.getBypassedNodeIdentifiers();
		BuiltinFilter.NodeIdentifier identifier = nodeIdentifiers.get(node);
		boolean prefBypass = bypassedNodes.contains(identifier);
		// A selected button means the node filters, so selection is the inverse of the preference
		// bypass.
		item.setSelected(!prefBypass);
		item.setVisible(node.mightFilterEvents());
		nodeIntendedBypass.put(node, prefBypass);
		// If a sync arrives mid-update, the node is put back into bypass so it stays bypassed
		// until updateEnded applies the intention just recorded; no reevaluation is triggered
		// here.
		if (regionMatchData.isWorking()) {
			setActualBypassAll(Collections.singleton(node), true);
		}
	}

}
