package legacy.bd.nexus.ui;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;

import legacy.bd.ui.continuous.SettableView;

/**
 * A list of genome plots, one row per element, drawn by an {@link InsertionDeletionListCellRenderer}.
 * {@link #main} holds the list; its vertical scroll bar is {@link #verticalScrollBar}, for the
 * caller to place. Rows repaint when the renderer's view is zoomed.
 *
 * @param <T> the list element
 */
public class InsertionDeletionListDisplay<T> {

    public final JList<T> list;
    public final JScrollPane main;
    public final JScrollBar verticalScrollBar;
    public final InsertionDeletionListCellRenderer<T> renderer;

    public InsertionDeletionListDisplay(String name, ListModel<T> model, int cellHeight,
                                        InsertionDeletionListCellRenderer<T> renderer) {
        this.renderer = renderer;
        list = new JList<>(model);
        list.setName(name);
        list.setCellRenderer(renderer);
        // With a fixed height, the list never asks the renderer for its size.
        list.setFixedCellHeight(cellHeight);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // JList shows the renderer's tooltips only once it is registered here.
        ToolTipManager.sharedInstance().registerComponent(list);

        main = new JScrollPane(list, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        main.setBorder(null);
        // the scroll pane keeps its own (hidden) bar in step with the list; the visible one shares its model
        verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        verticalScrollBar.setModel(main.getVerticalScrollBar().getModel());
        // One wheel unit scrolls a third of a row. For example, 3 units at height 30 scroll 30
        // pixels. The model clamps the value to its range.
        list.addMouseWheelListener(e -> verticalScrollBar.setValue(
                verticalScrollBar.getValue() + e.getUnitsToScroll() * list.getFixedCellHeight() / 3));

        // All rows draw through this view, so zooming it must repaint the whole list.
        renderer.getView().addChangeListener(e -> list.repaint());
    }

    /** The view shared by all rows. */
    public SettableView view() {
        return renderer.getView();
    }

    public void setCellHeight(int cellHeight) {
        list.setFixedCellHeight(cellHeight);
        // One arrow click scrolls one row. Revalidating is needed because the list's preferred
        // height changes.
        verticalScrollBar.setUnitIncrement(cellHeight);
        list.revalidate();
        list.repaint();
    }
}
