package bd.uiutil;

import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Scrolls components inside their viewport.
 */
public class Scrolling {

    private Scrolling() {
    }

    /**
     * Scrolls so that the rectangle (in the component's coordinates) is vertically centred in the
     * viewport; with withinBounds, the view is not scrolled past its top or bottom.
     */
    public static void centerVertically(JComponent component, Rectangle rect, boolean withinBounds) {
        Container parent = component.getParent();
        if (!(parent instanceof JViewport)) {
            // Outside a viewport the rect can only be brought into view, not centred.
            component.scrollRectToVisible(rect);
            return;
        }
        JViewport viewport = (JViewport) parent;
        Rectangle view = viewport.getViewRect();
        // A rect at y 400 with height 20 in a view 200 high gives y = 400 + 10 - 100 = 310.
        int y = rect.y + rect.height / 2 - view.height / 2;
        if (withinBounds) {
            // When the component is shorter than the view, this pins the view to the top.
            y = Math.max(0, Math.min(y, component.getHeight() - view.height));
        }
        viewport.setViewPosition(new java.awt.Point(view.x, y));
    }

    /**
     * Scrolls the table so that the row (a view index) is visible.
     */
    public static void scrollRowToVisible(JTable table, int row) {
        // Uses column 0, including the cell spacing.
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }
}
