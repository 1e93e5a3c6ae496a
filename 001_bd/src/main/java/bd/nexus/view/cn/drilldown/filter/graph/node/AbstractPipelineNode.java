package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.TaggedIndexes;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract parent class used for any nodes that are part of the filter. These nodes mutate indexes and, when in
 * bypass mode or inactivated, output their inputs unchanged.
 */
public abstract class AbstractPipelineNode extends AbstractSampleFilterNode implements PipelineFilterNode {
    protected AbstractPipelineNode() {
        bypassMode = false;
    }

    static final String ID_INPUT_INDEXES = "indexes";
    static final String ID_OUTPUT_INCLUDE = "include";
    static final String ID_OUTPUT_EXCLUDE = "exclude";
    /**
     * This set is mutable; getOutputIdentifiers returns an unmodifiable view of it.
     */
    static final Set<String> OUTPUT_IDENTIFIERS = new HashSet<String>() {{
        add(ID_OUTPUT_INCLUDE);
        add(ID_OUTPUT_EXCLUDE);
    }};

    @Override
    public Set<String> getInputIdentifiers() {
        return Collections.singleton(ID_INPUT_INDEXES);
    }

    @Override
    public String getMainInputIdentifier() {
        return ID_INPUT_INDEXES;
    }

    @Override
    public Set<String> getOutputIdentifiers() {
        return Collections.unmodifiableSet(OUTPUT_IDENTIFIERS);
    }

    @Override
    public String getMainOutputIdentifier() {
        return ID_OUTPUT_INCLUDE;
    }

    private boolean bypassMode;
    private boolean isInactivated;

    @Override
    public void setBypass(boolean bypassMode) {
        this.bypassMode = bypassMode;
    }

    @Override
    public boolean isBypass() {
        return bypassMode;
    }

    @Override
    public void setInactivated(boolean isInactivated) {
        this.isInactivated = isInactivated;
    }

    @Override
    public boolean isInactivated() {
        return isInactivated;
    }

    @Override
    public boolean isInactivating() {
        return false;
    }

    /**
     * A node filters only when neither bypassed nor inactivated; either flag sends input straight
     * to bypass.
     */
    @Override
    public boolean isFiltering() {
        return !isBypass() && !isInactivated();
    }

    /**
     * Final so that every node handles bypass and inactivation the same way; subclasses override
     * bypass or nonBypassFilter instead.
     */
    @Override
    public final Map<String, TaggedIndexes> filter(Map<String, TaggedIndexes> inputs) {
        if (!isFiltering()) {
            return bypass(inputs);
        }
        return nonBypassFilter(inputs);
    }

    /**
     * Most nodes don't add the bypass filtering. The ones that do will override this.
     */
    public Map<String, TaggedIndexes> bypass(Map<String, TaggedIndexes> inputs) {
        // The include output reuses the input TaggedIndexes object, so its tags pass through
        // unchanged.
        Map<String, TaggedIndexes> passMap = new HashMap<>();
        passMap.put(ID_OUTPUT_INCLUDE, inputs.get(ID_INPUT_INDEXES));
        passMap.put(ID_OUTPUT_EXCLUDE, TaggedIndexes.empty);
        return passMap;
    }

    /**
     * Nodes have additional methods to be implemented when not in bypass mode.
     *
     * @param inputs a map of the node's input TaggedIndexes
     * @return a map of the node's output TaggedIndexes
     */
    abstract Map<String, TaggedIndexes> nonBypassFilter(Map<String, TaggedIndexes> inputs);
}
