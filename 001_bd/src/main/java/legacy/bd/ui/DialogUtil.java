package legacy.bd.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;

/**
 * Placement, sizing and the standard message dialogs of the application.
 */
public class DialogUtil
{
    /** Widest a message text is laid out before it wraps, in pixels. */
    private static final int MAX_MESSAGE_WIDTH = 400;
    /** Rows of a details list shown before it scrolls. */
    private static final int DETAIL_ROWS = 12;
    /**
     * Width in characters of the details text.
     */
    private static final int DETAIL_COLUMNS = 50;

    /** The usable screen area (without task bars) of the main screen. */
    private static Rectangle screenBounds()
    {
        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
        Rectangle bounds = gc.getBounds();
        // Task bars and docks are taken off, so dialogs are not placed beneath them. Only the
        // default screen is used, even with several monitors.
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
        return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
    }

    /** Location that puts window in the middle of the screen. */
    public static Point getCenter(Component window)
    {
        Rectangle screen = screenBounds();
        Dimension size = window.getSize();
        // A window larger than the screen keeps its top-left corner on the screen instead of
        // getting a negative offset.
        return new Point(screen.x + Math.max(0, (screen.width - size.width) / 2),
                screen.y + Math.max(0, (screen.height - size.height) / 2));
    }

    /**
     * Location that centres child over parent, kept on the screen; the middle of the screen when
     * there is no parent or it is not showing.
     */
    public static Point getCenteredLocation(Component parent, Component child)
    {
        // getLocationOnScreen throws for a component that is not showing, hence the fallback to
        // the screen's centre.
        if (parent == null || !parent.isShowing())
            return getCenter(child);
        Point p = parent.getLocationOnScreen();
        Dimension ps = parent.getSize();
        Dimension cs = child.getSize();
        // Parent at (100,100) sized 800x600 and child 400x300 give (300,250).
        int x = p.x + (ps.width - cs.width) / 2;
        int y = p.y + (ps.height - cs.height) / 2;
        Rectangle screen = screenBounds();
        // Math.min keeps the right and bottom edges on screen, then Math.max the left and top; a
        // child larger than the screen keeps its top-left corner visible.
        x = Math.max(screen.x, Math.min(x, screen.x + screen.width - cs.width));
        y = Math.max(screen.y, Math.min(y, screen.y + screen.height - cs.height));
        return new Point(x, y);
    }

    /** Location that centres window over its owner, or on the screen when it has none. */
    public static Point getCenteredDialogLocation(Window window)
    {
        return getCenteredLocation(window.getOwner(), window);
    }

    /** Moves window to the middle of parent. */
    public static void center(Component parent, Window window)
    {
        window.setLocation(getCenteredLocation(parent, window));
    }

    /**
     * A size whose width and height are the given fractions of the screen height, so a dialog
     * keeps its shape on wide screens (the width is still kept within the screen).
     */
    public static Dimension getHeightRelativeScreenSize(double widthFraction, double heightFraction)
    {
        Rectangle screen = screenBounds();
        // On a 1920x1040 area, fractions 0.8 and 0.5 give 832x520; a fraction above the screen's
        // aspect ratio is capped at the full width.
        int width = (int) Math.min(screen.width, widthFraction * screen.height);
        return new Dimension(width, (int) (heightFraction * screen.height));
    }

    /** A size that is the given fractions of the screen's width and height. */
    public static Dimension getProportionalScreenDimension(float widthFraction, float heightFraction)
    {
        Rectangle screen = screenBounds();
        // Products are truncated toward zero.
        return new Dimension((int) (widthFraction * screen.width), (int) (heightFraction * screen.height));
    }

    /**
     * A read-only text showing message as a dialog does, wrapped at word boundaries to at most
     * MAX_MESSAGE_WIDTH pixels; an HTML message is rendered in a label, as option panes show it.
     */
    public static JComponent getCustomTextComponent(String message)
    {
        // A text area would show HTML tags literally, so HTML goes to a label.
        if (BasicHTML.isHTMLString(message))
            return new JLabel(message);
        JTextArea area = new JTextArea(message);
        area.setEditable(false);
        // Not opaque, so the dialog background shows through, as under a label.
        area.setOpaque(false);
        area.setFont(UIManager.getFont("Label.font"));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(BorderFactory.createEmptyBorder());
        // The widest line sets the width, up to the maximum; the wrapped text then takes the rows it needs.
        FontMetrics fm = area.getFontMetrics(area.getFont());
        int widest = 0;
        // Each line is measured on its own; the limit -1 keeps trailing empty lines.
        for (String line : message.split("\n", -1))
            widest = Math.max(widest, fm.stringWidth(line));
        // Two pixels of slack so the widest line fits without wrapping; a 600 px line is capped at
        // 400 and wraps.
        int width = Math.min(MAX_MESSAGE_WIDTH, widest + 2);
        // A wrapping text area computes its preferred height for its current width, so the width
        // is set first; the tall height keeps every wrapped row counted.
        area.setSize(new Dimension(width, Short.MAX_VALUE));
        area.setPreferredSize(new Dimension(width, area.getPreferredSize().height));
        return area;
    }

    /**
     * Shows message (a string or a component) in a message dialog of the given JOptionPane type, on
     * the Swing event thread: called from another thread (e.g. JavaFX's), it returns at once.
     */
    public static void displayMessage(Window parent, Object message, String title, int messageType)
    {
        // showMessageDialog is modal; on the event thread it blocks until the dialog closes, while
        // from any other thread it is only queued.
        if (SwingUtilities.isEventDispatchThread())
            JOptionPane.showMessageDialog(parent, message, title, messageType);
        else
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
    }

    /**
     * A panel of label above a read-only, scrolling text of the given columns and rows holding
     * message.
     */
    public static JPanel getScrollableMessagePanel(String label, String message, int columns, int rows)
    {
        JPanel panel = new JPanel(new BorderLayout(0, 5));
        if (label != null && !label.isEmpty())
            panel.add(new JLabel(label), BorderLayout.NORTH);
        JTextArea area = new JTextArea(message, rows, columns);
        area.setEditable(false);
        // So the text shows from its first line.
        area.setCaretPosition(0);
        panel.add(new JScrollPane(area), BorderLayout.CENTER);
        return panel;
    }

    /** The message above a scrolling list of details, sized to the details up to DETAIL_ROWS rows. */
    private static JPanel messageWithDetails(String message, String details)
    {
        // Null details count as zero lines; rows are at least 1 and at most DETAIL_ROWS, so 30
        // lines show as 12 rows with a scroll bar.
        int lines = details == null ? 0 : details.split("\n", -1).length;
        return getScrollableMessagePanel(message, details, DETAIL_COLUMNS, Math.max(1, Math.min(DETAIL_ROWS, lines)));
    }

    /** An information dialog with message on top and details in a scrolling text below. */
    public static void displayMessageDialog(Window parent, String message, String details, String title)
    {
        JOptionPane.showMessageDialog(parent, messageWithDetails(message, details), title, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * A warning with message on top and details in a scrolling text below; true when the user
     * chooses OK to continue, false on Cancel or closing the dialog.
     */
    public static boolean displayWarningDialog(Window parent, String message, String details, String title)
    {
        int answer = JOptionPane.showConfirmDialog(parent, messageWithDetails(message, details), title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog gives CLOSED_OPTION, which counts like Cancel.
        return answer == JOptionPane.OK_OPTION;
    }
}
