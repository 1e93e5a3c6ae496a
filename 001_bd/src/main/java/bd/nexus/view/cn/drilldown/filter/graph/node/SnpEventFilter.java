/*
 * Defines six rules for removing SNP calls. Each rule is a filter entry keyed by its preference
 * label, in a LinkedHashMap that keeps the order they were added. Every rule first checks that the
 * call type is SNP, so calls of other types are never excluded here. The rules then test the call
 * value, the chromosome number, a check in SNPSegConstants or the mosaic flag.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

import legacy.bd.cgh.model.SNPSegConstants;

public class SnpEventFilter extends AbstractCallDetailsFilterNode {

    public SnpEventFilter() {
        instancePrefs = new LinkedHashMap<>();
        instancePrefs.put("Remove all allelic imbalance calls", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                // Matches only SNP calls whose value is exactly 3; the next entry tests for 1.
                return det.callType == CallDetails.CallType.SNP && det.value == 3;
            }
        }));
        instancePrefs.put("Remove all AOH calls", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && det.value == 1;
            }
        }));
        instancePrefs.put("Remove allelic calls from sex chromosomes", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                // Compares the chromosome number against 22 and 23 only.
                return det.callType == CallDetails.CallType.SNP && (det.region.chromosome() == 22 || det.region.chromosome() == 23);
            }
        }));
        instancePrefs.put("SNP_EVENT_REMOVE_HUPD", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                // The value test is left to SNPSegConstants; this rule and the next differ only in
                // which of its checks they use.
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isHUpd(det.value);
            }
        }));
        instancePrefs.put("SNP_EVENT_REMOVE_ISOUPD", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                return det.callType == CallDetails.CallType.SNP && SNPSegConstants.isIsoUpd(det.value);
            }
        }));
        instancePrefs.put("SNP_EVENT_REMOVE_MOSAIC", new FilterEntry<CallDetails, Void>(new AbstractCallDetailsFilter<Void>() {
            @Override
            public boolean exclude(CallDetails det) {
                // Only calls marked MosaicCallValue.YES match, so any other mosaic value is kept.
                return det.callType == CallDetails.CallType.SNP && det.mosaic == MosaicCallValue.YES;
            }
        }));
    }

    @Override
	public <T> T accept(NodeVisitor<T> visitor) {
		return visitor.visitSnpEventFilter(this);
	}


}
