/*
 * Node offering six size exclusions for CN calls, split between gains and losses. Four of them
 * compare the region width with a threshold, and two compare the probe count. Each filter holds a
 * Long value set through its preference and reads it with getValue().
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class CnSizeFilter extends AbstractCallDetailsFilterNode {

    public CnSizeFilter() {
        super();

        instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>(){{
            // The value is multiplied by 1000 before it is compared with region.width(); with a
            // value of 50, a gain 49,999 wide is removed and one exactly 50,000 wide is kept.
            put("Remove gains smaller than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && det.gain && det.region.width() < getValue() * 1000; } }));
            put("Remove losses smaller than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && !det.gain && det.region.width() < getValue() * 1000; } }));
            // Upper limits are also strict: with a value of 200, only widths above 200,000 are
            // removed.
            put("Remove gains larger than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && det.gain && det.region.width() > getValue() * 1000; } }));
            put("Remove losses larger than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && !det.gain && det.region.width() > getValue() * 1000; } }));
            // Probe thresholds are used without scaling, and calls with no probe count are never
            // removed by them; with a value of 10, a gain with 9 probes is removed and one with 10
            // is kept.
            put("Remove gains with fewer than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.probeCount != null && det.callType == CallDetails.CallType.CN && det.gain && det.probeCount < getValue(); } }));
            put("Remove losses with fewer than", new FilterEntry<>(new AbstractCallDetailsFilter<Long>() {
                @Override
                public boolean exclude(CallDetails det) { return det.probeCount != null && det.callType == CallDetails.CallType.CN && !det.gain && det.probeCount < getValue(); } }));
        }};
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnSizeFilter(this);
    }
}
