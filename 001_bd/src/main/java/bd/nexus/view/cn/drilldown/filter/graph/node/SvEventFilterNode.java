/*
 * Offers eight on/off filters for structural-variant events, one per event type, held in a
 * LinkedHashMap that keeps insertion order. Each entry excludes an event when its vendor info,
 * visited by the matching SvTypePredicate, reports that type.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

public class SvEventFilterNode extends AbstractSvDetailsFilterNode {

  public SvEventFilterNode() {
    instancePrefs = createInstancePrefs();
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSvEventFilterNode(this);
  }

  private LinkedHashMap<String, FilterEntry<SvEventDetails, ?>>  createInstancePrefs() {
    LinkedHashMap<String, FilterEntry<SvEventDetails, ?>> filterMap = new LinkedHashMap<>();
    filterMap.put("SV_EVENT_REMOVE_INSERTION_ID", createFilter(SvTypePredicate.INSERTION));
    filterMap.put("SV_EVENT_REMOVE_DELETION_ID", createFilter(SvTypePredicate.DELETION));
    filterMap.put("SV_EVENT_REMOVE_FUSION_ID", createFilter(SvTypePredicate.FUSION));
    filterMap.put("SV_EVENT_REMOVE_TANDEM_DUP_ID", createFilter(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
    filterMap.put("SV_EVENT_REMOVE_INVERTED_DUP_ID", createFilter(SvTypePredicate.INVERTED_DUP));
    filterMap.put("SV_EVENT_REMOVE_INVERSION_ID", createFilter(SvTypePredicate.INVERSION));
    filterMap.put("SV_EVENT_REMOVE_TRANSLOCATION_ID", createFilter(SvTypePredicate.TRANSLOCATION));
    filterMap.put("SV_EVENT_REMOVE_UNDEFINED_ID", createFilter(SvTypePredicate.UNDEFINED));
    return filterMap;
  }

  /**
   * The Void parameter means no threshold is read. The lambda ignores param and returns the
   * predicate's answer, so an enabled entry removes every event of that type.
   */
  private FilterEntry<SvEventDetails, Void> createFilter(SvInfoVisitor<Boolean> eventTypePredicate) {
    return FilterEntry.createFunctional((det, param) ->
        det.acceptVendorInfoVisitor(eventTypePredicate));
  }
}
