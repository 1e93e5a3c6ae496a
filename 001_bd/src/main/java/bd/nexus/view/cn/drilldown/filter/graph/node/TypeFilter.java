/*
 * Splits a plain list of indexes into "include" and "exclude" by whether each event's call type is
 * marked visible. Every call type starts visible. Changing one fires a node-changed notification
 * so the graph can react.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.CallDetails;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypeFilter extends BasicPipelineNode {
    private EnumMap<CallDetails.CallType, Boolean> visibleEventTypes = new EnumMap<>(CallDetails.CallType.class);

    /**
     * Seeding every CallType with true means isEventTypeVisible never unboxes a missing (null)
     * entry.
     */
    public TypeFilter() {
        for (CallDetails.CallType callType : CallDetails.CallType.values()) {
            visibleEventTypes.put(callType, true);
        }
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        List<Integer> callIndexes = inputs.get("indexes");
        // Both lists are sized to the input, since either one may receive every index.
        ArrayList<Integer> include = new ArrayList<>(callIndexes.size());
        ArrayList<Integer> exclude = new ArrayList<>(callIndexes.size());

        for (int detailIndex : callIndexes) {
            CallDetails callDetails = model.getDetail(detailIndex);
            if (isEventTypeVisible(callDetails.callType)) {
                include.add(detailIndex);
            } else {
                exclude.add(detailIndex);
            }
        }

        HashMap<String, List<Integer>> output = new HashMap<>();
        output.put("include", include);
        output.put("exclude", exclude);
        return output;
    }

    public EnumMap<CallDetails.CallType, Boolean> getEventTypeVisibility() {
        // Returns a copy, so changes to the result neither alter this filter nor fire a change
        // notification.
        return new EnumMap<>(visibleEventTypes);
    }

    public boolean isEventTypeVisible(CallDetails.CallType eventType) {
        return visibleEventTypes.get(eventType);
    }

    public void setEventTypeVisible(CallDetails.CallType eventType, boolean visible) {
        visibleEventTypes.put(eventType, visible);
        // The map is updated before the notification, so listeners already see the new visibility.
        fireNodeChanged();
    }

    @Override
    public boolean mightFilterEvents() {
        // Returns true as soon as any type is hidden; when all types are visible, nothing can be
        // excluded.
        for (boolean typeVisible : visibleEventTypes.values())
            if (!typeVisible)
                return true;
        return false;
    }
}
