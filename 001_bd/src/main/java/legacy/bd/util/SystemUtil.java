package legacy.bd.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Locale;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Platform checks and the mouse conventions that differ between platforms.
 */
public final class SystemUtil {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private SystemUtil() {
    }

    public static boolean isMacPlatform() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindowsPlatform() {
        return OS_NAME.startsWith("windows");
    }

    /** A 64-bit Windows, also when the running JVM itself is 32-bit. */
    public static boolean isWindows64Platform() {
        if (!isWindowsPlatform()) {
            return false;
        }
        String arch = System.getProperty("os.arch", "");
        String wow64 = System.getenv("PROCESSOR_ARCHITEW6432");
        return arch.contains("64") || (wow64 != null && wow64.contains("64"));
    }

    /** The menu-shortcut modifier: Command on the Mac, Control elsewhere. */
    public static boolean isControlDown(InputEvent e) {
        if (e == null) {
            return false;
        }
        return isMacPlatform() ? e.isMetaDown() : e.isControlDown();
    }

    /** The right button, or on the Mac also a Control-click of the single button. */
    public static boolean isRightClick(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
            return true;
        }
        return isMacPlatform() && SwingUtilities.isLeftMouseButton(e) && e.isControlDown();
    }

    /** A plain left-button event; a Mac Control-click counts as a right click, not button 1. */
    public static boolean isButton1(MouseEvent e) {
        return SwingUtilities.isLeftMouseButton(e) && !isRightClick(e);
    }

    /**
     * On Windows, wheel events over an open heavyweight popup (such as a long combo box list) go
     * to the focused window below it instead of the popup. This listener hands such events to
     * the scroll pane of the open popup under the mouse. Elsewhere it does nothing.
     */
    public static void fixMouseWheelInPopupsOnWindows() {
        if (!isWindowsPlatform()) {
            return;
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            MouseWheelEvent mwe = (MouseWheelEvent) event;
            Component source = mwe.getComponent();
            if (mwe.isConsumed() || source == null) {
                return;
            }
            for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
                Component popup = element.getComponent();
                if (!(popup instanceof JPopupMenu) || !popup.isShowing()) {
                    continue;
                }
                Point p = mwe.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen(p, popup);
                if (!popup.contains(p)) {
                    continue;
                }
                Component target = SwingUtilities.getDeepestComponentAt(popup, p.x, p.y);
                JScrollPane scroll = target instanceof JScrollPane ? (JScrollPane) target
                        : (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
                if (scroll != null && !SwingUtilities.isDescendingFrom(source, scroll)) {
                    mwe.consume();
                    scroll.dispatchEvent(SwingUtilities.convertMouseEvent(source, mwe, scroll));
                }
                return;
            }
        }, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }
}
