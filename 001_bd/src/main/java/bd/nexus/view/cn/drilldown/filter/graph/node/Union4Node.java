/*
 * Merges four tagged-index inputs into one "union" output. For each input, its indexes are first
 * made present in the output, and then each of its tags is applied to the output for the index set
 * that input holds. All four inputs must be in the map.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.MutableTaggedIndexes;
import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Union4Node extends AbstractFilterNode {
    static final String ID_INPUT_1 = "input1";
    static final String ID_INPUT_2 = "input2";
    static final String ID_INPUT_3 = "input3";
    static final String ID_INPUT_4 = "input4";
    static final String ID_OUTPUT = "union";

    /**
     * filter walks the inputs in this HashSet's iteration order, which need not follow the numeric
     * suffixes.
     */
    static final HashSet<String> INPUT_IDENTIFIERS = new HashSet<String>() {{
        add(ID_INPUT_1);
        add(ID_INPUT_2);
        add(ID_INPUT_3);
        add(ID_INPUT_4);
    }};

    static final Set<String> OUTPUT_IDENTIFIERS = Collections.singleton(ID_OUTPUT);

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.unmodifiableSet(INPUT_IDENTIFIERS);
    }

    @Override
    public Set<String> getOutputIdentifiers() {
        return Collections.unmodifiableSet(OUTPUT_IDENTIFIERS);
    }

    @Override
    public Map<String, TaggedIndexes> filter(Map<String, TaggedIndexes> inputs) {
        MutableTaggedIndexes tiOut = new MutableTaggedIndexes();

        for (String inputIdentifier : getInputIdentifiers()) {
            // A missing input key yields null, and the next call then throws a
            // NullPointerException.
            TaggedIndexes ti = inputs.get(inputIdentifier);
            // Make sure the new indexes are present in the output
            tiOut.ensureAllPresent(ti.getIndexesList());
            // Then copy each of the input's tags into the output
            for (Map.Entry<String,Set<Integer>> entry : ti.getAllTags().entrySet()) {
                String tagName = entry.getKey();
                Set<Integer> inputTagSet = entry.getValue();
                // Each tag is applied by name with the input's full set of indexes for that tag.
                // How sets from several inputs combine for the same tag depends on
                // setTagForIndexes.
                tiOut.setTagForIndexes(tagName, inputTagSet);
            }
        }

        // The returned map is immutable and holds only the "union" entry.
        return Collections.singletonMap(ID_OUTPUT, tiOut);
    }
}
