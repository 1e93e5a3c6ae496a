package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.MutableTaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the Basic Pipeline nodes, which maps the inputs to their parameters, applies the node logic, and sets the show tag.
 */
abstract class BasicPipelineNode extends AbstractPipelineNode {
    public static final String TAG_ALWAYS_SHOW = "SHOW";

    @Override
    final Map<String, TaggedIndexes> nonBypassFilter(Map<String, TaggedIndexes> inputs) {
        // Compose the components.
        // 1. Map the inputs.
        Map<String, List<Integer>> basicResult = basicFilter(unwrapIndexes(inputs));
        // 2. Use the main input as a base and mutate it for remove / set tagged indexes.
        TaggedIndexes tiMainInput = inputs.get(getMainInputIdentifier());
        List<Integer> mainOutputIndexes = basicResult.get(getMainOutputIdentifier());
        // The main output keeps all tags from the main input, even for indexes basicFilter
        // dropped; SHOW indexes are added back below.
        MutableTaggedIndexes tiMainOutput = new MutableTaggedIndexes(mainOutputIndexes, tiMainInput.getAllTags());
        // 3. The other outputs are all mutable TaggedIndexes for initialising and updating.
        Set<String> nonMainOutputIdentifiers = getNonMainOutputIdentifiers();
        Map<String, MutableTaggedIndexes> nonMainOutputs = new HashMap<>();
        for (String outId : nonMainOutputIdentifiers) {
            // Non-main outputs start with no tags and receive only the ones copied from the main
            // output below.
            nonMainOutputs.put(outId, new MutableTaggedIndexes(basicResult.get(outId)));
        }
        // Set the show tag.
        // 1. Any events in the main input with the SHOW tag must be added to the main output.
        //    Also, remove them from the other outputs if present.
        Set<Integer> alwaysShowIndexes = tiMainInput.getIndexesForTag(TAG_ALWAYS_SHOW);
        // A null result means no index carries the SHOW tag.
        if (alwaysShowIndexes != null) {
            // SHOW indexes always end up in include and are removed from every other output, so an
            // index never appears in both.
            tiMainOutput.ensureAllPresent(alwaysShowIndexes);
            for (Map.Entry<String, MutableTaggedIndexes> nonMainOutputEntry : nonMainOutputs.entrySet()) {
                MutableTaggedIndexes tiOut = nonMainOutputEntry.getValue();
                tiOut.removeAllIndexes(alwaysShowIndexes);
            }
        }
        // 2. If the events in the other outputs have tags in the main output, give them the same tags as well.
        for (Map.Entry<String, MutableTaggedIndexes> nonMainOutputEntry : nonMainOutputs.entrySet()) {
            MutableTaggedIndexes tiOut = nonMainOutputEntry.getValue();
            List<Integer> nonMainOutputIndexes = tiOut.getIndexesList();
            for (Integer outIndex : nonMainOutputIndexes) {
                // Tags are read from the main output, which holds the main input's tags, so
                // excluded events keep the tags they arrived with.
                Set<String> tags = tiMainOutput.getTagsForIndex(outIndex);
                if (!tags.isEmpty()) {
                    tiOut.setTagsForIndex(outIndex, tags);
                }
            }
        }
        // Return the values as TaggedIndexes for passing around the pipeline.
        Map<String, TaggedIndexes> output = new HashMap<>();
        output.put(getMainOutputIdentifier(), tiMainOutput);
        for (Map.Entry<String, MutableTaggedIndexes> nonMainOutputEntry : nonMainOutputs.entrySet()) {
            output.put(nonMainOutputEntry.getKey(), nonMainOutputEntry.getValue());
        }
        return output;
    }

    /**
     * Unwraps each TaggedIndexes into its plain list of indexes.
     */
    Map<String, List<Integer>> unwrapIndexes(Map<String, TaggedIndexes> tiMap) {
        Map<String, List<Integer>> resultMap = new HashMap<>();
        for (Map.Entry<String, TaggedIndexes> tiEntry : tiMap.entrySet()) {
            resultMap.put(tiEntry.getKey(), tiEntry.getValue().getIndexesList());
        }
        return resultMap;
    }

    private Set<String> getNonMainOutputIdentifiers() {
        // A copy, so removing the main identifier leaves the shared output set untouched.
        Set<String> nonMain = new HashSet<>(getOutputIdentifiers());
        nonMain.remove(getMainOutputIdentifier());
        return nonMain;
    }

    abstract Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs);
}
