package legacy.bd.ui.continuous;

import java.util.List;

/**
 * A scene whose elements can be swapped after it is shown; the panels showing it repaint.
 */
public class MutableSceneElement extends SceneElement
{
    public MutableSceneElement(List<? extends ViewElement> elements)
    {
        super(elements);
    }

    public void replaceElements(List<? extends ViewElement> newElements)
    {
        setElements(newElements);
        // true, because new elements may change the scene's extent, and so the fit of a view that
        // follows it.
        broadcast(true);
    }
}
