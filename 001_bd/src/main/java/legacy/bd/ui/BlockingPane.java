package legacy.bd.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A glass pane that blocks the user's input to its window while it listens: mouse events end on
 * it, key events to the window are dropped (except those for the allowed component), and the wait
 * cursor shows. With dim set it also greys out the window.
 */
public class BlockingPane extends JComponent
{
    /**
     * Grey at alpha 64 of 255, about a quarter opaque.
     */
    private static final Color DIM = new Color(128, 128, 128, 64);

    private final Component owner;
    private final boolean dim;
    private Component allowed;
    private KeyEventDispatcher keyBlocker;

    public BlockingPane(Component owner, boolean dim)
    {
        this.owner = owner;
        this.dim = dim;
        // Mouse listeners make the pane the target of all mouse events over the window.
        MouseAdapter swallow = new MouseAdapter() {};
        addMouseListener(swallow);
        addMouseMotionListener(swallow);
        addMouseWheelListener(swallow);
        // The wait cursor shows wherever the pane covers the window.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /** Starts blocking key input to the window; allowed (may be null) still gets its keys. */
    public void listen(Component allowed)
    {
        // Updated even when already listening, so calling listen() again only switches the allowed
        // component and never adds a second dispatcher.
        this.allowed = allowed;
        if (keyBlocker != null)
            return;
        // The window is resolved once, at the first listen().
        final Window window = owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        keyBlocker = new KeyEventDispatcher()
        {
            @Override
            public boolean dispatchKeyEvent(KeyEvent e)
            {
                Component target = e.getComponent();
                // Key events without a component are never dropped.
                if (target == null)
                    return false;
                Window targetWindow = target instanceof Window ? (Window) target : SwingUtilities.getWindowAncestor(target);
                // Only keys for this window are dropped. Any other window, including a dialog
                // owned by this one, still gets its keys.
                if (targetWindow != window)
                    return false;
                // Read for each event, so a later listen() takes effect at once.
                Component pass = BlockingPane.this.allowed;
                // true drops the event.
                return pass == null || !SwingUtilities.isDescendingFrom(target, pass);
            }
        };
        // The dispatcher is global to the focus manager. It keeps dropping keys until disconnect()
        // removes it.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyBlocker);
    }

    /** Stops blocking key input. */
    public void disconnect()
    {
        if (keyBlocker != null)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyBlocker);
            keyBlocker = null;
        }
        // Cleared so the next listen() starts with no allowed component unless one is given.
        allowed = null;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Without dim nothing is painted, so the window shows through.
        if (dim)
        {
            g.setColor(DIM);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
