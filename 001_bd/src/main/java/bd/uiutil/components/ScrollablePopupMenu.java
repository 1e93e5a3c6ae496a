/*
 * Popup menu that keeps its items in a one-column panel inside a scroll pane. The menu is then at
 * most maximumVisibleRows items tall and scrolls through the rest. Each added item recomputes the
 * pane's preferred size from the panel's.
 */
package bd.uiutil.components;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Popup menu that shows at most a given number of items and scrolls through the rest.
 */
public class ScrollablePopupMenu extends JPopupMenu {

    private final int maximumVisibleRows;
    private final JPanel items = new JPanel(new GridLayout(0, 1));
    private final JScrollPane scrollPane = new JScrollPane(items,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    public ScrollablePopupMenu(int maximumVisibleRows) {
        this.maximumVisibleRows = maximumVisibleRows;
        scrollPane.setBorder(null);
        // The scroll pane is the menu's only direct child; the overriding add routes items into
        // the panel.
        super.add(scrollPane);
    }

    @Override
    public JMenuItem add(JMenuItem item) {
        items.add(item);
        int rows = Math.min(items.getComponentCount(), maximumVisibleRows);
        Dimension all = items.getPreferredSize();
        // GridLayout gives all rows one height: 12 items totalling 240 px make rowHeight 20, so a
        // maximum of 5 gives a 100 px pane and one scroll step per item.
        int rowHeight = all.height / items.getComponentCount();
        scrollPane.getVerticalScrollBar().setUnitIncrement(rowHeight);
        scrollPane.setPreferredSize(new Dimension(
                all.width + scrollPane.getVerticalScrollBar().getPreferredSize().width, rows * rowHeight));
        return item;
    }
}
