package bd.nexus.view.cn.drilldown.filter.graph.node;

/**
 * Object for attaching into {@link FilterGraph}.
 */
public interface PipelineFilterNode extends FilterNode {
    /**
     * Gets the identifier for main input of the node.
     *
     * @return the identifier for the main input of the node.
     */
    String getMainInputIdentifier();

    /**
     * Gets the identifier for main output of the node.
     *
     * @return the identifier for the main output of the node.
     */
    String getMainOutputIdentifier();

    /**
     * Set the bypass value of this node
     *
     * @param bypassed true if node should allow all events or exclude all, depending on inactivated status
     */
    void setBypass(boolean bypassed);

    /**
     * @return the bypass status of the node
     */
    boolean isBypass();

    /**
     * Set the inactivation value of this node
     *
     * @param inactivated - true if the node should be inactivate and false otherwise
     */
    void setInactivated(boolean inactivated);

    /**
     * @return true if this node is inactivated
     */
    boolean isInactivated();

    /**
     * @return true if this node is in the process of being inactivated
     */
    boolean isInactivating();

    /**
     * @return true is node is filtering correctly according to current preferences. Returns false if the node is
     * inactivating
     */
    boolean isFiltering();

    /**
     * Returns true iff the node contributes to the filtering of events. Note that the node might be set to pass
     * through all events based on preference settings.
     *
     * @return true if the node would exclude some events if it was enabled and activated
     */
    boolean mightFilterEvents();
}
