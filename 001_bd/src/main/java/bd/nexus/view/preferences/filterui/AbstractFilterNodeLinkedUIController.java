/*
 * Base for UI controllers that keep Swing components in step with filter pipeline nodes. Each
 * registered component is mapped to its node and synced right away, and every later
 * preferencesChanged call resyncs all registered pairs through the subclass's
 * syncItemStateFromNode.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.coordination.CoordinatedPreferencesListener;
import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PipelineFilterNode;
import bd.nexus.view.cn.preftree.PrefTree;

import java.awt.Component;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFilterNodeLinkedUIController<U extends Component> implements CoordinatedPreferencesListener {
	protected PrefTree prefTree;
	protected BuiltinFilter builtinFilter;
	protected Map<U, PipelineFilterNode> itemNode = new HashMap<U, PipelineFilterNode>();
	/**
	 * Inverse of builtinFilter.getNodeIdentifiers(), built once in the constructor, letting
	 * subclasses look up a node's identifier.
	 */
	protected Map<PipelineFilterNode, BuiltinFilter.NodeIdentifier> nodeIdentifiers;
	
	AbstractFilterNodeLinkedUIController(PrefTree prefTree, BuiltinFilter builtinFilter) {
		this.builtinFilter = builtinFilter;
		this.prefTree = prefTree;
		setupNodeIdentifiers(builtinFilter);
	}

	public void setNodeItem(PipelineFilterNode node, U item) {
		// Keyed by component, so registering the same component again replaces its node, while one
		// node may back several components.
		itemNode.put(item, node);
		syncItemStateFromNode(item, node);
	}

	private void setupNodeIdentifiers(BuiltinFilter builtinFilter) {
		EnumMap<BuiltinFilter.NodeIdentifier,PipelineFilterNode> identifiersToNodes = builtinFilter.getNodeIdentifiers();
		nodeIdentifiers = new HashMap<PipelineFilterNode, BuiltinFilter.NodeIdentifier>();
		for (Map.Entry<BuiltinFilter.NodeIdentifier, PipelineFilterNode> entry : identifiersToNodes.entrySet()) {
			nodeIdentifiers.put(entry.getValue(), entry.getKey());
		}
	}

	@Override
	public void preferencesChanged() {
		for (Map.Entry<U, PipelineFilterNode> entry : itemNode.entrySet()) {
			PipelineFilterNode node = entry.getValue();
			U item = entry.getKey();
			syncItemStateFromNode(item, node);
		}
	}

	protected abstract void syncItemStateFromNode(U item, PipelineFilterNode node);

}
