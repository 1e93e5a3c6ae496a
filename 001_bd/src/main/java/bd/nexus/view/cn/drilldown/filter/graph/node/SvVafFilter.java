package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

public class SvVafFilter extends AbstractSvDetailsFilterNode {

  public SvVafFilter() {
    // Comparisons are strict, so a VAF equal to the parameter is kept by both rules.
    instancePrefs = new LinkedHashMap<>();
    //TODO: right now we use function filters with lambdas doing things like
    // (a, b) -> a.getField() < b, which could be replaced by concrete implementations
    // We should consider making filters that take two functions and a predicate
    // (to reduce code duplication and make a fluent API)
    instancePrefs.put("SV_VAF_LESS",
        FilterEntry.createFunctional((SvEventDetails det, Double param) -> det.getVaf() < param));
    instancePrefs.put("SV_VAF_GREATER",
        FilterEntry.createFunctional((SvEventDetails det, Double param) -> det.getVaf() > param));
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSvVafFilter(this);
  }
}
