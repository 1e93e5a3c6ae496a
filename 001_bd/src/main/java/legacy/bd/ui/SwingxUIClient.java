package legacy.bd.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Shows messages to the user over the active window.
 */
public class SwingxUIClient
{
    private static final SwingxUIClient INSTANCE = new SwingxUIClient();

    public static SwingxUIClient getInstance()
    {
        return INSTANCE;
    }

    /** Shows html (its body; &lt;br&gt; breaks lines) in a warning or an information dialog. */
    public void displayHtmlMessageDialog(String html, String title, boolean warning)
    {
        // A label renders HTML only when its text starts with "<html>", so the tags are added when
        // missing.
        JLabel message = new JLabel(html.startsWith("<html>") ? html : "<html>" + html + "</html>");
        // With no active window, the parent is null and the dialog is centred on the screen.
        JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                message, title, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
    }
}
