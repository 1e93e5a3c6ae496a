/*
 * Base node that holds the sample call model which subclasses read event details from. Shown
 * subclass code calls model directly, so setModel must be called before filtering.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

/**
 * Base type for sample pipeline filter nodes
 */
public abstract class AbstractSampleFilterNode extends AbstractFilterNode {

    FilterSampleCallModel model;

    public void setModel(FilterSampleCallModel model) {
        this.model = model;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractSampleFilterNode(this);
    }
}
