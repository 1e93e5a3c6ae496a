package legacy.bd.ui.continuous.event;

import java.util.EventListener;

/**
 * Mouse events of a plot panel, carrying both pixel and global (data) coordinates.
 */
public interface ContinuousMouseListener extends EventListener
{
    /**
     * Each method gets pixel and global positions. The global ones come from the view as it was
     * when the event happened.
     */
    void mouseClicked(ContinuousMouseEvent e);

    void mousePressed(ContinuousMouseEvent e);

    void mouseReleased(ContinuousMouseEvent e);

    void mouseEntered(ContinuousMouseEvent e);

    void mouseExited(ContinuousMouseEvent e);

    void mouseMoved(ContinuousMouseEvent e);

    void mouseDragged(ContinuousMouseEvent e);
}
