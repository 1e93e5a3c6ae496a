/*
 * Excludes structural-variant events whose BnSvInfo pcntBng value, read through a method-reference
 * visitor, is above a Double threshold.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

public class SvPcntBngFilter extends AbstractSvDetailsFilterNode{

  public SvPcntBngFilter() {
    instancePrefs = new LinkedHashMap<>();
    instancePrefs.put("SV_PCNT_BNG_ID",
        FilterEntry.createFunctional((SvEventDetails det, Double param) -> {
          double pcntBng = det.acceptVendorInfoVisitor(BnSvInfo::getPcntBng);
          // Strict >: with param 50.0, an event at exactly 50.0 is kept.
          return pcntBng > param;
        })
    );
  }
  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSvPcntBngFilter(this);
  }
}
