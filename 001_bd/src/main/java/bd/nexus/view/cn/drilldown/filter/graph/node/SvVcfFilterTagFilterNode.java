/*
 * Applies VCF FILTER-tag exclusion to structural-variant events through the shared
 * VcfFilterTagFilterNode logic, fetching each event from the call model by index.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.drilldown.callmodel.FilterSampleCallModel;
import bd.nexus.view.cn.drilldown.filter.AbstractSvDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.Collections;
import java.util.List;

public class SvVcfFilterTagFilterNode extends VcfFilterTagFilterNode<SvEventDetails> {

  public SvVcfFilterTagFilterNode() {
    // singletonMap is immutable, so this node holds exactly one entry, and a later put would throw
    // UnsupportedOperationException.
    instancePrefs = Collections.singletonMap("VCF_FILTER_TAG",
        new FilterEntry<>(new SvDetailsFilter()));
  }

  @Override
  public SvEventDetails getDetailsFromModel(FilterSampleCallModel model, int index) {
    return model.getSvEvent(index);
  }

  /**
   * Inner rather than static so it reaches the enclosing node's tagManager. setValue hands the
   * chosen tag list to tagManager, and exclude asks it about the event's tags.
   */
  public class SvDetailsFilter extends AbstractSvDetailsFilter<List<NamedProperty<Boolean>>> {

    @Override
    public boolean exclude(SvEventDetails det) {
      return tagManager.shouldExcludeEvent(det.getVcfFilterTags());
    }

    @Override
    public void setValue(List<NamedProperty<Boolean>> value) {
      tagManager.setTagsToExclude(value);
    }
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSvVcfFilterTagFilterNode(this);
  }
}
