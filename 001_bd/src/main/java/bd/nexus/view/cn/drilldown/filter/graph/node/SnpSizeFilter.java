/*
 * Builds twelve named exclusion tests for SNP calls, each tied to one numeric threshold that the
 * filter graph supplies through getValue. Each test first requires call type SNP, so no other call
 * type is ever excluded here. It then picks one value class (value 3, value 1, or the classes that
 * SNPSegConstants.isHUpd and isIsoUpd accept) and compares either region width or probe count
 * against the threshold. Entries sit in a LinkedHashMap, so they keep the order in which they are
 * put, and accept hands the node to the visitor's SNP size method.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

import legacy.bd.cgh.model.SNPSegConstants;

public class SnpSizeFilter extends AbstractCallDetailsFilterNode {

  public SnpSizeFilter() {
    instancePrefs = new LinkedHashMap<>();
    // Width thresholds are multiplied by 1000 before the comparison. With a setting of 50, a
    // value-3 SNP call is excluded only when its region width is below 50000, and a width of
    // exactly 50000 passes.
    instancePrefs.put("Remove AI calls smaller than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && det.value == 3
                && det.region.width() < getValue() * 1000L;
          }
        }));
    instancePrefs.put("Remove AOH calls smaller than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && det.value == 1
                && det.region.width() < getValue() * 1000L;
          }
        }));
    // These entries use constant-style keys rather than sentences. Class membership comes from
    // SNPSegConstants instead of a fixed value number.
    instancePrefs.put("SNP_SIZE_REMOVE_HUPD_LESS",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && SNPSegConstants.isHUpd(det.value)
                && det.region.width() < getValue() * 1000L;
          }
        }));
    instancePrefs.put("SNP_SIZE_REMOVE_ISOUPD_LESS",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && SNPSegConstants.isIsoUpd(det.value)
                && det.region.width() < getValue() * 1000L;
          }
        }));

    // Larger-than tests use a strict >. A call whose width equals threshold*1000 is therefore kept
    // by both the smaller and larger filter of its class. With both enabled at 10 and 100, widths
    // 10000 through 100000 survive.
    instancePrefs.put("Remove AI calls larger than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && det.value == 3
                && det.region.width() > getValue() * 1000L;
          }
        }));
    instancePrefs.put("Remove AOH calls larger than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && det.value == 1
                && det.region.width() > getValue() * 1000L;
          }
        }));
    instancePrefs.put("SNP_SIZE_REMOVE_HUPD_GREATER",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && SNPSegConstants.isHUpd(det.value)
                && det.region.width() > getValue() * 1000L;
          }
        }));
    instancePrefs.put("SNP_SIZE_REMOVE_ISOUPD_GREATER",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return det.callType == CallDetails.CallType.SNP
                && SNPSegConstants.isIsoUpd(det.value)
                && det.region.width() > getValue() * 1000L;
          }
        }));

    // Probe-count thresholds are compared as given, with no scaling by 1000. The null check comes
    // first, so calls without a probe count are never excluded, and short-circuiting keeps a null
    // probeCount from being unboxed.
    instancePrefs.put("Remove AI calls with fewer than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
         @Override
          public boolean exclude(CallDetails det) {
            return (det.probeCount != null) && (det.callType == CallDetails.CallType.SNP)
                && (det.value == 3) && (det.probeCount < getValue());
          }
        }));
    instancePrefs.put("Remove AOH calls with fewer than",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return (det.probeCount != null) && (det.callType == CallDetails.CallType.SNP)
                && (det.value == 1) && (det.probeCount < getValue());
          }
        }));

    // Same probe-count rule, but the value class is decided by SNPSegConstants; a call that isHUpd
    // rejects is never excluded by this entry.
    instancePrefs.put("SNP_PROBES_REMOVE_HUPD_LESS",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return (det.probeCount != null) && (det.callType == CallDetails.CallType.SNP)
                && SNPSegConstants.isHUpd(det.value) && (det.probeCount < getValue());
          }
        }));
    instancePrefs.put("SNP_PROBES_REMOVE_ISOUPD_LESS",
        new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
          @Override
          public boolean exclude(CallDetails det) {
            return (det.probeCount != null) && (det.callType == CallDetails.CallType.SNP)
                && SNPSegConstants.isIsoUpd(det.value) && (det.probeCount < getValue());
          }
        }));
  }

  /**
   * Double dispatch: the visitor chooses its handling for this node type.
   */
  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visitSnpSizeFilter(this);
  }
}
