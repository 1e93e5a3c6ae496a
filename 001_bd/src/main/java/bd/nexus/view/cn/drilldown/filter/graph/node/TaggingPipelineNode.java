/*
 * Routes each input index to an "include" or "exclude" output by the action a subclass picks for
 * its event details, and carries the index's tags along. An index already tagged "SHOW" skips the
 * action and is included. A SHOW action includes the index and adds the "SHOW" tag, so later nodes
 * that check for that tag keep the event too. mightFilterEvents answers from actionMap, which this
 * class reads but never writes.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.filter.graph.MutableTaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sorts the input indexes into "include" and "exclude" outputs according to the
 * action chosen for each event's details.
 *
 * <p>Indexes already tagged "SHOW" are always included; indexes whose action is
 * SHOW are included and get the "SHOW" tag added.
 */
public abstract class TaggingPipelineNode<T> extends AbstractPipelineNode implements PreferenceControlledNode {
    public enum FilterAction {
        SHOW,
        PASS,
        REMOVE
    }

    /**
     * Only mightFilterEvents reads this map here, so an empty map makes that method report false.
     * The per-event decision comes from actionForEventDetails, not from this map.
     */
    Map<T, FilterAction> actionMap = new HashMap<>();

    @Override
    Map<String, TaggedIndexes> nonBypassFilter(Map<String, TaggedIndexes> inputs) {
        TaggedIndexes tiInput = inputs.get("indexes");
        List<Integer> callIndexes = tiInput.getIndexesList();
        MutableTaggedIndexes tiIncl = new MutableTaggedIndexes();
        MutableTaggedIndexes tiExcl = new MutableTaggedIndexes();

        for (int detailIndex : callIndexes) {
            EventDetails det = model.getEventDetail(detailIndex);
            FilterAction filterAction = actionForEventDetails(det);
            // An existing "SHOW" tag wins over the action: an index tagged "SHOW" whose action is
            // REMOVE still goes to "include", with its tags unchanged.
            Set<String> tags = tiInput.getTagsForIndex(detailIndex);
            if (tags.contains("SHOW")) {
                tiIncl.setTagsForIndex(detailIndex, tags);
                tiIncl.addIndex(detailIndex);
            } else {
                // The switch has no default branch; a null action throws a NullPointerException
                // here.
                switch (filterAction) {
                    case SHOW:
                        // The "SHOW" tag is added to the set read from the input before it is
                        // stored for the included index.
                        tags.add("SHOW");
                        tiIncl.setTagsForIndex(detailIndex, tags);
                        tiIncl.addIndex(detailIndex);
                        break;
                    case PASS:
                        tiIncl.setTagsForIndex(detailIndex, tags);
                        tiIncl.addIndex(detailIndex);
                        break;
                    case REMOVE:
                        tiExcl.setTagsForIndex(detailIndex, tags);
                        tiExcl.addIndex(detailIndex);
                        break;
                }
            }
        }

        HashMap<String, TaggedIndexes> output = new HashMap<>();
        output.put("include", tiIncl);
        output.put("exclude", tiExcl);
        return output;
    }

    abstract FilterAction actionForEventDetails(EventDetails details);

    @Override
    public boolean mightFilterEvents() {
        // True when any stored action is SHOW or REMOVE. For example, {a→PASS, b→SHOW} gives true,
        // while all-PASS or an empty map gives false.
        return actionMap.values().stream().anyMatch(action -> action != FilterAction.PASS);
    }
}
