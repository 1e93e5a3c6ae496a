package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.AbstractPipelineNode;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.AbstractNodeVisitor;

/**
 * This class is responsible for providing the edge visualizer for each node it is
 * called on
 *
 */
public class FilterEdgeCompCreationVisitor extends AbstractNodeVisitor<FilterEdgeComponent> {

    private final BuiltinFilter builtinFilter;

    public FilterEdgeCompCreationVisitor(BuiltinFilter filters) {
        super(true);
        this.builtinFilter = filters;
    }

    @Override
    public FilterEdgeComponent visitAbstractPipelineNode(AbstractPipelineNode node) {
        return new FilterEdgeComponent(node, builtinFilter);
    }
}
