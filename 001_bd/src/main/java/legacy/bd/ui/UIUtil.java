package legacy.bd.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/**
 * Small Swing helpers shared by the dialogs and plots.
 */
public class UIUtil
{
    /** Alpha of the colours made transparent for overlaid plot elements (half opaque). */
    private static final int TRANSPARENT_ALPHA = 128;

    /** Escape closes the dialog as its close button does. */
    public static void addEscapeListener(final JDialog dialog)
    {
        Action close = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Sends WINDOW_CLOSING instead of disposing, so the dialog's close operation and
                // window listeners run as with its close button.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        };
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component of the dialog has focus.
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escapeClose");
        dialog.getRootPane().getActionMap().put("escapeClose", close);
    }

    /**
     * A row of buttons, one per action in the given order, right aligned when alignRight (else
     * centred), gap pixels apart.
     */
    public static JPanel createActionPanel(Action[] actions, boolean alignRight, int gap)
    {
        // gap serves as both the horizontal and the vertical spacing.
        JPanel panel = new JPanel(new FlowLayout(alignRight ? FlowLayout.RIGHT : FlowLayout.CENTER, gap, gap));
        for (Action action : actions)
            panel.add(new JButton(action));
        return panel;
    }

    /** The title of a frame or dialog, "" for other or no windows. */
    public static String getWindowTitle(Window window)
    {
        if (window instanceof Frame)
            return ((Frame) window).getTitle();
        if (window instanceof Dialog)
            return ((Dialog) window).getTitle();
        return "";
    }

    /** The colour, half transparent. */
    public static Color makeTransparent(Color color)
    {
        // 128 of 255 is half opaque; any alpha the colour had is replaced.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), TRANSPARENT_ALPHA);
    }

    /** Gives the text component undo (Ctrl/Cmd+Z) and redo (Ctrl/Cmd+Y) of its edits. */
    public static void makeUndoable(JTextComponent text)
    {
        final UndoManager undo = new UndoManager();
        text.getDocument().addUndoableEditListener(undo);
        // The menu shortcut key: Ctrl on Windows and Linux, Cmd on a Mac.
        int mask = text.getToolkit().getMenuShortcutKeyMaskEx();
        // Bound in the component's own input map, so the keys act only while it has focus.
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, mask), "undo");
        text.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, mask), "redo");
        text.getActionMap().put("undo", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // UndoManager.undo throws when there is nothing to undo, hence the test; redo
                // below is guarded in the same way.
                if (undo.canUndo())
                    undo.undo();
            }
        });
        text.getActionMap().put("redo", new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if (undo.canRedo())
                    undo.redo();
            }
        });
    }
}
