package bd.nexus.view.track;

/**
 * Listen for events on the stack of track views
 */
public interface TrackViewListener {
    
    /**
     * Called with the view whose state changed.
     */
    public void trackViewChanged(TrackView source);

    /**
     * Asks the listener to redraw the whole stack.
     */
    void refresh();

}
