package legacy.bd.ui.continuous.event;

/**
 * A ContinuousMouseListener that ignores every event; subclasses override the ones they need.
 */
public class ContinuousMouseAdapter implements ContinuousMouseListener
{
    /**
     * The bodies are empty so a subclass, such as a mouse tool, overrides only the events it
     * handles.
     */
    public void mouseClicked(ContinuousMouseEvent e) {}

    public void mousePressed(ContinuousMouseEvent e) {}

    public void mouseReleased(ContinuousMouseEvent e) {}

    public void mouseEntered(ContinuousMouseEvent e) {}

    public void mouseExited(ContinuousMouseEvent e) {}

    public void mouseMoved(ContinuousMouseEvent e) {}

    public void mouseDragged(ContinuousMouseEvent e) {}
}
