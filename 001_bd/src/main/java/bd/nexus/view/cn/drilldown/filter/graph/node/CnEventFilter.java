/*
 * Node offering six named exclusions for CN calls, each a parameterless AbstractCallDetailsFilter
 * stored in instancePrefs under its preference name. Every rule first requires the CN call type,
 * so calls of other types are never excluded here. The remaining tests check the gain direction
 * and the signed copy change held in value.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.AbstractCallDetailsFilter;
import bd.nexus.view.cn.drilldown.filter.graph.FilterEntry;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;

import java.util.LinkedHashMap;

public class CnEventFilter extends AbstractCallDetailsFilterNode {
    public CnEventFilter() {
        super();

        // The anonymous LinkedHashMap keeps the entries in the order they are put below.
        instancePrefs = new LinkedHashMap<String, FilterEntry<CallDetails, ?>>(){{
            // Matches a gain of exactly one copy; losses are matched by negative values below, -1
            // for one copy and -2 for homozygous.
            put("Remove One Copy Gains", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && det.gain && det.value == 1; } }));
            put("Remove One Copy Loss", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && !det.gain && det.value == -1; } }));
            // Any gain above one copy, such as a value of 2 or 3, counts as a high copy gain.
            put("Remove High Copy Gains", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && det.gain && det.value > 1; } }));
            put("Remove Homozygous", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && !det.gain && det.value == -2; } }));
            // Matches CN calls whose region.chromosome() returns 22 or 23, in the numbering that
            // method uses.
            put("Remove copy number events from sex chromosomes", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && ( det.region.chromosome() == 22 || det.region.chromosome() == 23); } }));

            // Only calls marked mosaic YES are removed; every other mosaic value is kept.
            put("CN_EVENT_REMOVE_MOSAIC", new FilterEntry<>(new AbstractCallDetailsFilter<Void>() {
                @Override
                public boolean exclude(CallDetails det) { return det.callType == CallDetails.CallType.CN && det.mosaic == MosaicCallValue.YES; }}));
        }};
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitCnEventFilter(this);
    }
}
