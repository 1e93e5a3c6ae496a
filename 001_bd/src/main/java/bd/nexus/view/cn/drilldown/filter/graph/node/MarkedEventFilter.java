/*
 * Tags each incoming call index with "SHOW" when its event is marked, and passes every index
 * through to the single "include" output, so nothing is removed here. Sequence-variant events and
 * other calls are checked through different model accessors.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.MutableTaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MarkedEventFilter extends AbstractSampleFilterNode {

    private static final String ID_INPUT_INDEXES = "indexes";
    private static final String ID_OUTPUT_INDEXES = "include";

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.singleton(ID_INPUT_INDEXES);
    }

    @Override
    public Set<String> getOutputIdentifiers() {
        return Collections.singleton(ID_OUTPUT_INDEXES);
    }

    @Override
    public Map<String, TaggedIndexes> filter(Map<String, TaggedIndexes> inputs) {
        // Requires an "indexes" entry in the inputs; without it the next line fails on a null
        // reference.
        TaggedIndexes taggedIndexes = inputs.get(ID_INPUT_INDEXES);
        List<Integer> callIndexes = taggedIndexes.getIndexesList();

        MutableTaggedIndexes tiIncl = new MutableTaggedIndexes();

        for (int ind : callIndexes) {
            Set<String> tags = taggedIndexes.getTagsForIndex(ind);

            // For sequence-variant indexes the marked flag is read from getSvEvent; for every
            // other index it comes from getDetail.
            if (model.isSvEvent(ind)) {
                if (model.getSvEvent(ind).isEventMarked())
                    tags.add("SHOW");
            } else {
                if (model.getDetail(ind).eventMarked)
                    tags.add("SHOW");
            }

            // Unmarked events still carry their existing tags through unchanged. Each input index
            // is added exactly once, in input order.
            tiIncl.setTagsForIndex(ind, tags);
            tiIncl.addIndex(ind);
        }

        Map<String, TaggedIndexes> output = new HashMap<>();
        output.put(ID_OUTPUT_INDEXES, tiIncl);

        return output;
    }
}
