package bd.nexus.view.cn.drilldown;

/**
 * A mute flag shared by the panels of the similar previous cases query: while muted, their model
 * listeners do not push control changes back into the query options.
 */
public interface PreviousSimilarQueryListenerState {

    /**
     * Muting with true stops listener pushes until muting with false again.
     */
    void muteModelListeners(boolean muted);

    /**
     * True when listeners may write control changes into the query options.
     */
    boolean modelListenersNotMuted();
}
