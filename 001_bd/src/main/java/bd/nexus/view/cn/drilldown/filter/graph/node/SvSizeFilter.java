/*
 * Builds ten size filters for structural-variant events. For each of five event types, one filter
 * removes events shorter than a threshold and one removes longer ones; fusion, translocation and
 * undefined types get no size entries.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.util.LinkedHashMap;

public class SvSizeFilter extends AbstractSvDetailsFilterNode {

  public SvSizeFilter() {
    instancePrefs = createInstancePrefs();
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSvSizeFilter(this);
  }

  private LinkedHashMap<String, FilterEntry<SvEventDetails,?>> createInstancePrefs() {
    LinkedHashMap<String, FilterEntry<SvEventDetails,?>> filterMap = new LinkedHashMap<>();
    filterMap.put("SV_REMOVE_INSERTION_LESS", createLtFilter(SvTypePredicate.INSERTION));
    filterMap.put("SV_REMOVE_DELETION_LESS", createLtFilter(SvTypePredicate.DELETION));
    filterMap.put("SV_REMOVE_TANDEM_DUP_LESS", createLtFilter(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
    filterMap.put("SV_REMOVE_INVERTED_DUP_LESS", createLtFilter(SvTypePredicate.INVERTED_DUP));
    filterMap.put("SV_REMOVE_INVERSION_LESS", createLtFilter(SvTypePredicate.INVERSION));

    filterMap.put("SV_REMOVE_INSERTION_GREATER", createGtFilter(SvTypePredicate.INSERTION));
    filterMap.put("SV_REMOVE_DELETION_GREATER", createGtFilter(SvTypePredicate.DELETION));
    filterMap.put("SV_REMOVE_TANDEM_DUP_GREATER", createGtFilter(SvTypePredicate.TANDEM_AND_SPLIT_DUP));
    filterMap.put("SV_REMOVE_INVERTED_DUP_GREATER", createGtFilter(SvTypePredicate.INVERTED_DUP));
    filterMap.put("SV_REMOVE_INVERSION_GREATER", createGtFilter(SvTypePredicate.INVERSION));
    return filterMap;
  }

  /**
   * The type test runs first and short-circuits, so getFilteringLen is read only for matching
   * events. Param is scaled by 1000: a setting of 5 means 5000, and a length of exactly 5000
   * survives both the less and greater filter.
   */
  private FilterEntry<SvEventDetails, Long> createLtFilter(SvInfoVisitor<Boolean> eventTypePredicate) {
    return FilterEntry.createFunctional((det, param) ->
        det.acceptVendorInfoVisitor(eventTypePredicate)
            && det.getFilteringLen() < param * 1000L);
  }

  private FilterEntry<SvEventDetails, Long> createGtFilter(SvInfoVisitor<Boolean> eventTypePredicate) {
    return FilterEntry.createFunctional((det, param) ->
        det.acceptVendorInfoVisitor(eventTypePredicate)
            && det.getFilteringLen() > param * 1000L);
  }
}
