/*
 * Node with one preference, VCF_FILTER_TAG, whose filter delegates both its configuration and its
 * decisions to the inherited tagManager.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.Collections;
import java.util.List;

public class CnVcfFilterTagFilterNode extends VcfFilterTagFilterNode<CallDetails> {

    public CnVcfFilterTagFilterNode() {
        super();
        // The singleton map cannot be changed later, so this node always exposes exactly this one
        // preference.
        instancePrefs = Collections.singletonMap(
                "VCF_FILTER_TAG",
                new FilterEntry<>(new CallDetailsFilter())
        );
    }

    @Override
    public CallDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
        return model.getDetail(index);
    }

    /**
     * An inner class, so it can reach the enclosing node's tagManager. setValue forwards the tag
     * list to the manager instead of storing it, and exclude asks the manager about the call's
     * accepted VCF filter tags.
     */
    public class CallDetailsFilter extends AbstractCallDetailsFilter<List<NamedProperty<Boolean>>> {
        @Override
        public boolean exclude(CallDetails det) {
            return tagManager.shouldExcludeEvent(det.getAcceptedVcfFilterTags());
        }

        @Override
        public void setValue(List<NamedProperty<Boolean>> value) {
            tagManager.setTagsToExclude(value);
        }
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnVcfFilterTagFilterNode(this);
    }
}
