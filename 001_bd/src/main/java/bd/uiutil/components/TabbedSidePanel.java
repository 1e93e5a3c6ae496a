/*
 * Side panel with a narrow column of vertical tab buttons on the right and a card-layout content
 * area to its left. The detach and attach components sit above the tabs. Clicking a tab shows its
 * content card, and clicking the active tab again hides the content area entirely. show is the one
 * place where the selection changes. It clears the old item's active styling, switches the card or
 * hides the content, updates currentSidePanel, notifies listeners with the old and new items, and
 * then styles the new item as active.
 */
package bd.uiutil.components;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

public class TabbedSidePanel extends JPanel {
    private JPanel nav;
    private JPanel content;
    private CardLayout cards;
    private AbstractSidePanelItem currentSidePanel = null;
    private static final Dimension BUTTON_DIMENSION = new Dimension(24, 60);
    private JComponent detachButton;
    private JComponent attachButton;
    /**
     * Listeners are called in the order they were added, and one added twice is called twice.
     */
    private List<TabChangedListener> changeListeners = new ArrayList<TabChangedListener>();

    public TabbedSidePanel(List<AbstractSidePanelItem> items, JComponent expandButton, JComponent unexpandButton) {
        this.detachButton = expandButton;
        this.attachButton = unexpandButton;
        initComponents(items);
    }

    public void addTabChangeListener(TabChangedListener l) {
        changeListeners.add(l);
    }

    /**
     * True exactly while some tab is selected, which is also when the content area is visible.
     */
    public boolean isShowingContent() {
        return currentSidePanel != null;
    }

    private void initComponents(List<AbstractSidePanelItem> items) {
        // With hidemode 3, invisible components take no space, so hiding the content collapses the
        // panel to the button column.
        setLayout(new MigLayout("fill, hidemode 3, gapx 0, ins 0"));
        // Both panels must exist before show(null) at the end, which hides the content and
        // notifies listeners with null for both the old and the new item.
        content = constructContentPanel(items);
        add(content, "grow, pushx");
        nav = constructNavigationPanel(items);
        add(nav, "width " + BUTTON_DIMENSION.width + "!, grow, align right");
        show(null);
    }

    private JPanel constructNavigationPanel(List<AbstractSidePanelItem> items) {
        JPanel result = new JPanel(new MigLayout("hidemode 3, flowy, gapy 2, fillx, ins 1 0 1 1"));
        // One pixel narrower than the column, to fit beside the navigation panel's one-pixel right
        // inset.
        int w = BUTTON_DIMENSION.width - 1;
        result.add(detachButton, "align right, width " + w + "!");
        result.add(attachButton, "align right, width " + w + "!");
        result.add(Box.createVerticalStrut(2));
        for (final AbstractSidePanelItem item : items) {
            final AbstractButton but = item.getButton();
            but.setAlignmentX(Component.LEFT_ALIGNMENT);
            but.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    but.repaint();
                    // Clicking the active tab again hides the content
                    if (currentSidePanel == item) {
                        show(null);
                    } else {
                        show(item);
                    }
                }
            });
            result.add(but, "growx, height " + BUTTON_DIMENSION.height + "!");
        }
        return result;
    }

    private JPanel constructContentPanel(List<AbstractSidePanelItem> items) {
        JPanel result = new JPanel();
        cards = new CardLayout();
        result.setLayout(cards);
        for (AbstractSidePanelItem item : items) {
            // Cards are keyed by item name, so names must be unique; a second card with the same
            // name replaces the first in CardLayout, and the earlier item's tab would then show
            // the later item's content.
            result.add(item.getContent(), item.getName());
        }
        result.setBorder(new LineBorder(Color.darkGray));
        return result;
    }

    private void show(AbstractSidePanelItem item) {
        // This runs before currentSidePanel changes, so it clears the styling of the item being
        // left.
        removeSelectionDecoration();
        if (item == null) {
            content.setVisible(false);
        } else {
            cards.show(content, item.getName());
            content.setVisible(true);
        }
        AbstractSidePanelItem old = currentSidePanel;
        currentSidePanel = item;
        // Listeners already see the new card and currentSidePanel, but the new tab gets its active
        // styling only after they return.
        fireTabChanged(old, item);
        addSelectionDecoration();
    }

    private void fireTabChanged(AbstractSidePanelItem oldItem, AbstractSidePanelItem newItem) {
        for (TabChangedListener l : changeListeners) {
            l.sidePanelSelectionChanged(oldItem, newItem);
        }
    }

    private void removeSelectionDecoration() {
        if (currentSidePanel != null) {
            currentSidePanel.setActive(false);
        }
    }

    private void addSelectionDecoration() {
        if (currentSidePanel != null) {
            currentSidePanel.setActive(true);
        }
    }

    public interface TabChangedListener {
        void sidePanelSelectionChanged(AbstractSidePanelItem oldItem, AbstractSidePanelItem newItem);
    }
}
