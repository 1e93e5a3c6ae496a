/*
 * Narrows the details filter node to CallDetails by reading each call's details from the model by
 * call index, and sends visitors to their call-details visit method.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

public abstract class AbstractCallDetailsFilterNode extends AbstractDetailsFilterNode<CallDetails> {

	@Override
	public CallDetails getDetailsFromModel(FilterSampleCallModel model,
			int index) {
		return model.getDetail(index);
	}
	
	@Override
	public <T> T accept (NodeVisitor<T> visitor) {
		return visitor.visitAbstractCallDetailsFilterNode(this);
	}
}
