/*
 * Details filter node for structural-variant events. It fetches each event's details from the call
 * model by index through getSvEvent, and sends visitors to their SV-details visit method.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

public class AbstractSvDetailsFilterNode extends AbstractDetailsFilterNode<SvEventDetails> {
    @Override
    public SvEventDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        return model.getSvEvent(index);
    }
    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitAbstractSvDetailsFilterNode(this);
    }
}
