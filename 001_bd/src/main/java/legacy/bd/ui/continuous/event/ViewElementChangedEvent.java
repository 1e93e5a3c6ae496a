package legacy.bd.ui.continuous.event;

import java.util.EventObject;

/**
 * A view element changed its appearance; boundingBoxChanged tells whether its extent changed too.
 */
public class ViewElementChangedEvent extends EventObject
{
    private final boolean boundingBoxChanged;

    public ViewElementChangedEvent(Object source, boolean boundingBoxChanged)
    {
        super(source);
        // False means only the appearance changed. ToolManager's painter always sends false.
        this.boundingBoxChanged = boundingBoxChanged;
    }

    public boolean isBoundingBoxChanged()
    {
        return boundingBoxChanged;
    }
}
