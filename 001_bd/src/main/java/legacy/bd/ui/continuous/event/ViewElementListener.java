package legacy.bd.ui.continuous.event;

import java.util.EventListener;

/**
 * Told when a view element's appearance (and maybe its bounding box) has changed.
 */
public interface ViewElementListener extends EventListener
{
    /**
     * ToolManager uses this to relay changes of tool painters.
     */
    void displayStateChanged(ViewElementChangedEvent evt);
}
