/*
 * A tab strip with a content area: clickable labels sit in a wrapping row at the top, and the
 * matching components sit in a CardLayout panel below. Child i of the label row and child i of the
 * content panel always form one tab, and selectedTab indexes both, or is -1 when nothing is
 * selected. Adding, removing and selecting keep that index in step: inserts shift it up, removals
 * shift it down or pick an earlier tab. Selection changes reach TabListener objects and a
 * ListSelectionModel, and a tab's close action runs before it is removed.
 */
package bd.uiutil.components;

import bd.nexus.view.cn.WrapLayout;
import bd.uiutil.UIResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Tabview extends JComponent {
    private static final ImageIcon closeIcon =
            UIResources.loadIcon("close.png");

    static final Color
            SELECTED_BACKGROUND = new Color(.83f, .83f, .83f),
            SELECTED_FOREGROUND = new Color(.1f, .1f, .1f),
            UNSELECTED_BORDER_COLOR = new Color(.4f, .4f, .4f),
            FOREGROUND = new Color(.93f, .93f, .93f),
            BACKGROUND = new Color(.25f, .25f, .25f),
            ACTIVE_FG = Color.white;
    static final EmptyBorder TAB_BORDER = new EmptyBorder(2, 4, 2, 4),
            SEL_TAB_BORDER = new EmptyBorder(3, 5, 3, 5);

    /**
     * Returns null when no tab is selected, so callers must handle an empty or unselected view.
     */
    public JComponent getSelectedTabContent() {

        if (getSelectedTab() < 0) {
            return null;
        }

        return getTabContent(getSelectedTab());
    }

    /**
     * Runs the close actions of all tabs and removes them.
     */
    public void removeAllTabs() {
        // Always removes index 0, so each close action runs in tab order, and the selection shifts
        // down or clears as the tabs in front of it disappear.
        while (getTabCount() > 0) {
            performActionThenRemoveTab(0);
        }
        if (getTabCount() == 0) {
            selectedTab = -1;
        }
    }

    /**
     * One clickable tab header holding a JLabel and, when closable, a close button that is shown
     * only while the tab is selected.
     */
    private class TabLabel extends JPanel {
        boolean selected, mouseOver;
        Action action;
        Action closeAction;

        /**
         * The returned string is the name under which this tab's component is registered in the
         * CardLayout, so label and card are linked by it rather than by position.
         */
        public String getId() {
            //a cheap way to get an id for the CardLayout
            return String.valueOf(System.identityHashCode(this));
        }

        JLabel label = new JLabel();
        JButton closeButton = new JButton(closeIcon);
        boolean closable;
        boolean shouldAutoSelect = true;

        /**
         * Keeps the label text equal to the bound Action's NAME; it reads the label field, so a
         * label swapped in by setLabel is updated too.
         */
        PropertyChangeListener pcl = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(Action.NAME)) {
                    label.setText((String) evt.getNewValue());
                }
            }
        };

        /**
         * Detaches the listener from the previous action first, so an old action can no longer
         * rename this tab.
         */
        void setAction(Action action) {
            if (this.action != null) {
                this.action.removePropertyChangeListener(pcl);
            }
            label.setText((String) action.getValue(action.NAME));
            this.action = action;
            this.action.addPropertyChangeListener(pcl);
        }

        TabLabel(Action action) {
            this((String) action.getValue(action.NAME));
            setAction(action);
        }

        public String getText() {
            return label.getText();
        }

        public void setText(String text) {
            label.setText(text);
        }

        public boolean isClosable() {
            return closable;
        }

        public void setClosable(boolean value) {
            closable = value;
            updateVisuals();
        }

        /**
         * Indicates whether this should be autoselected when other tab(s) is/are closed.
         */
        boolean shouldAutoSelect() {
            return shouldAutoSelect;
        }

        TabLabel(String label, Icon icon) {
            this(label);
            this.label.setIcon(icon);
            updateVisuals();
        }

        /**
         * Indices shift as tabs are added and removed, so the mouse handler below finds its own
         * index by scanning the row instead of storing one.
         */
        TabLabel(String label) {

            this.label.setText(label);
            setSelected(false);

            addMouseListener(new MouseAdapter() {
                                 public void mousePressed(MouseEvent mouseEvent) {
                                     for (int i = 0; i < tabs.getComponentCount(); i++) {
                                         if (tabs.getComponent(i) == TabLabel.this) {
                                             selectTab(i);
                                             return;
                                         }
                                     }
                                 }

                                 // Hover only changes the foreground of unselected tabs, because
                                 // updateVisuals ignores mouseOver when selected.
                                 public void mouseEntered(MouseEvent mouseEvent) {
                                     super.mouseEntered(mouseEvent);
                                     mouseOver = true;
                                     updateVisuals();
                                 }

                                 public void mouseExited(MouseEvent mouseEvent) {
                                     super.mouseExited(mouseEvent);
                                     mouseOver = false;
                                     updateVisuals();
                                 }
                             }
            );

            closeButton.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent mouseEvent) {
                    // Closes only when this tab is the selected one; the button is hidden on every
                    // other tab anyway.
                    if (selectedTab >= 0 && tabs.getComponent(selectedTab) == TabLabel.this) {
                        closeSelectedTab();
                    }
                }
            });
            closeButton.setBorder(new LineBorder(Color.gray, 1));
            closeButton.setBorderPainted(true);
            closeButton.setFocusable(false);
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setHgap(5);
            flowLayout.setVgap(0);
            flowLayout.setAlignment(10);
            setLayout(flowLayout);
            add(this.label);
            updateVisuals();
        }

        public void setSelected(boolean value) {
            selected = value;

            // The event id is the Tabview's selectedTab, which selectTab has already set to this
            // tab's index before calling here.
            if (selected && action != null) {
                action.actionPerformed(new ActionEvent(this, selectedTab, "selected"));
            }

            updateVisuals();
        }

        void updateVisuals() {
            if (selected) {
                setBackground(SELECTED_BACKGROUND);
                label.setForeground(SELECTED_FOREGROUND);
                closeButton.setBackground(SELECTED_BACKGROUND);
                closeButton.setVisible(true);
                setBorder(new CompoundBorder(new LineBorder(BACKGROUND, 1), TAB_BORDER));
            } else {
                setBackground(BACKGROUND);
                closeButton.setVisible(false);
                label.setForeground(mouseOver ? ACTIVE_FG : FOREGROUND);
                setBorder(new CompoundBorder(new LineBorder(UNSELECTED_BORDER_COLOR, 1), TAB_BORDER));
            }

            // Removing and then re-adding keeps the close button last and prevents it from being
            // added twice when this runs again.
            remove(closeButton);

            if (closable) {
                add(closeButton);
            }
        }

        public boolean isSelected() {
            return selected;
        }

        public void setLabel(JLabel label) {
            remove(this.label);
            this.label = label;
            // Inserted at position 0 so the new label stays in front of the close button.
            add(this.label, 0);
            updateVisuals();
            revalidate();
            repaint();
        }
    }

    private TabLabel getTabLabelComp(int index) {
        return (TabLabel) tabs.getComponent(index);
    }

    /**
     * Index of the selected tab in both panels, or -1 when none is selected.
     */
    private int selectedTab = -1;

    /**
     * Reselecting the current index does nothing, which also ends the round trip through the
     * selection model listener.
     */
    public void selectTab(int index) {
        if (index != selectedTab) {
            int old = selectedTab;
            if (selectedTab >= 0) {

                JComponent comp = getSelectedTabContent();
                // A pending save in the current content vetoes the change: the method returns with
                // the old tab still selected and nothing fired.
                if (comp instanceof NeedsToSaveChecker && ((NeedsToSaveChecker) comp).needsSave()) {
                    return;
                }

                getTabLabelComp(selectedTab).setSelected(false);
            }

            // Set before the new label is selected, so that label's action receives the new index
            // as its event id.
            selectedTab = index;

            if (selectedTab >= 0) {
                TabLabel tab = getTabLabelComp(selectedTab);
                tab.setSelected(true);
                cardLayout.show(content, tab.getId());

                // Only non-negative indices are published; selecting -1 just clears the field.
                selectionModel.fireValueChanged(index, index, false);
            }
        }
    }

    void closeSelectedTab() {
        int index = selectedTab;

        performActionThenRemoveTab(index);
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Appends at the end, so the index reported is the last child and never shifts the current
     * selection.
     */
    public void addTab(String label, JComponent comp) {
        TabLabel tabLabel = new TabLabel(label);
        tabs.add(tabLabel);
        content.add(comp, tabLabel.getId());
        fireTabAdded(content.getComponentCount() - 1);
    }

    /**
     * Such a tab is skipped when forceRemoveTab looks for a tab to select after the selected one
     * is closed.
     */
    public void addNotAutoselectableTab(Action action, JComponent comp) {
        TabLabel label = new TabLabel(action);
        label.shouldAutoSelect = false;
        tabs.add(label);
        content.add(comp, label.getId());
        fireTabAdded(content.getComponentCount() - 1);
    }

    /**
     * Inserting at or before the selected index moves the selection up by one in fireTabAdded, so
     * the same tab stays selected.
     */
    public void addTab(int index, String label, JComponent comp) {
        TabLabel tabLabel = new TabLabel(label);
        tabs.add(tabLabel, index);
        content.add(comp, tabLabel.getId(), index);
        fireTabAdded(index);
    }

    public void addTab(int index, String label, Icon icon, JComponent comp) {
        TabLabel tabLabel = new TabLabel(label, icon);
        tabs.add(tabLabel, index);
        content.add(comp, tabLabel.getId(), index);
        fireTabAdded(index);
    }

    public void addTab(int index, Action label, JComponent comp) {
        TabLabel tabLabel = new TabLabel(label);
        tabs.add(tabLabel, index);
        content.add(comp, tabLabel.getId(), index);
        fireTabAdded(index);
    }

    public void setTabClosable(int index, boolean value) {
        getTabLabelComp(index).setClosable(value);
    }

    public boolean isTabClosable(int index) {
        return getTabLabelComp(index).isClosable();
    }

    public void setTabLabel(int index, String label) {
        getTabLabelComp(index).setText(label);
    }

    public void setTabLabel(int index, JLabel label) {
        getTabLabelComp(index).setLabel(label);
    }

    public void setTabLabel(int index, Action label) {
        getTabLabelComp(index).setAction(label);
    }

    public String getTabLabel(int index) {
        return getTabLabelComp(index).getText();
    }

    /**
     * Returns the first case-insensitive match, or -1 when no label matches.
     */
    public int getTabIndex(String tabLabel) {
        int ind = -1;
        for (int i = 0; i < getTabCount(); i++) {
            if (tabLabel.equalsIgnoreCase(getTabLabelComp(i).getText())) {
                ind = i;
                break;
            }
        }
        return ind;
    }

    /**
     * Run by performActionThenRemoveTab and closeAll, which pass the tab text as the command, and
     * skipped while the action is disabled.
     */
    public void setCloseAction(int index, Action action) {
        getTabLabelComp(index).closeAction = action;
    }

    public Action getCloseAction(int index) {
        return getTabLabelComp(index).closeAction;
    }

    public JComponent getTabContent(int index) {
        return (JComponent) content.getComponent(index);
    }

    /**
     * Replaces content at specified index with new content.  Label will be replaced with provided label.
     * The close action of the tab previously at that location is run as well.
     */
    public void setTab(int index, String label, JComponent comp) {
        // The removal may autoselect an earlier tab, and the insert may shift or set the
        // selection, so the replacement is selected explicitly afterwards.
        boolean wasSelected = index == selectedTab;
        performActionThenRemoveTab(index);
        addTab(index, label, comp);
        if (wasSelected) {
            if (selectedTab >= 0) {
                getTabLabelComp(selectedTab).setSelected(false);
            }
            // Clearing the index makes sure selectTab does not treat this as a no-op and does not
            // consult the save check of whatever tab autoselect picked.
            selectedTab = -1;
            selectTab(index);
        }
    }

    public void setTab(int index, Action label, JComponent comp) {
        boolean wasSelected = index == selectedTab;
        performActionThenRemoveTab(index);
        addTab(index, label, comp);
        if (wasSelected) {
            if (selectedTab >= 0) {
                getTabLabelComp(selectedTab).setSelected(false);
            }
            selectedTab = -1;
            selectTab(index);
        }
    }

    /**
     * Runs the close actions of all tabs, then removes every tab without further notification.
     */
    public void closeAll() {
        // Cleared first so that no tab counts as selected while the close actions run.
        selectedTab = -1;
        for (int i = 0; i < getTabCount(); i++) {
            TabLabel label = getTabLabelComp(i);
            if (label.closeAction != null && label.closeAction.isEnabled()) {
                // An exception from a close action stops the loop, leaving every tab in place and
                // selectedTab at -1.
                try {
                    label.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label.getText()));
                } catch (IllegalStateException exc) {
                    throw exc;
                }
            }
        }
        // Tabs are cleared directly, so no TabListener or selection model events fire.
        tabs.removeAll();
        content.removeAll();
    }

    private void performActionThenRemoveTab(int index) {
        TabLabel label = getTabLabelComp(index);
        if (label.closeAction != null && label.closeAction.isEnabled()) {
            label.closeAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label.getText()));
        }
        forceRemoveTab(index, label.getText());
    }

    /**
     * The label argument is used only in the listener notification.
     */
    public void forceRemoveTab(int index, String label) {

        Component c = content.getComponent(index);
        tabs.remove(index);
        content.remove(index);
        boolean closingSelected = index == selectedTab;
        if (closingSelected) {
            // Only earlier tabs are candidates, scanning backwards. For example, closing selected
            // tab 2 selects tab 1, or tab 0 if tab 1 is not autoselectable, or nothing at all.
            index--;
            // Cleared before selectTab runs, so it neither deselects nor checks for saves on an
            // index that now points at a different tab.
            selectedTab = -1;
            for (; index >= 0; index--) {
                if (index < getTabCount() && getTabLabelComp(index).shouldAutoSelect()) { //lets scroll back to an earlier opened tab?
                    selectTab(index);
                    break;
                }
            }
        } else if (index < selectedTab) {
            // The selected tab moved down one place, for example from 3 to 2 when tab 1 is
            // removed.
            selectedTab--;
        }

        revalidate();
        repaint();
        // Listeners hear about a removal only when the removed tab was the selected one.
        if (closingSelected) {
            fireTabRemoved(index, label, c);
        }
    }

    public int getTabCount() {
        return tabs.getComponentCount();
    }

    private final CardLayout cardLayout = new CardLayout();

    private final JPanel content = new JPanel(cardLayout);

    private final FlowLayout flowLayout = new WrapLayout();
    private final JPanel tabs;

    /**
     * Content that implements this can block switching away from it while needsSave returns true.
     */
    public static interface NeedsToSaveChecker {
        public boolean needsSave();
    }

    public static interface TabListener {
        public void tabAdded(int index);

        public void tabRemoved(int index, String title, Component comp);
    }

    /**
     * A HashSet, so the same listener is registered only once, and the notification order is not
     * defined.
     */
    final Set<TabListener> tabListeners;

    private final SelModel selectionModel;

    /**
     * The overrides widen the protected fire methods to public so that Tabview, which is not a
     * subclass, can call them.
     */
    static class SelModel extends DefaultListSelectionModel {
        @Override
        public void fireValueChanged(boolean isAdjusting) {
            super.fireValueChanged(isAdjusting);
        }

        @Override
        public void fireValueChanged(int firstIndex, int lastIndex) {
            super.fireValueChanged(firstIndex, lastIndex);
        }

        @Override
        public void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
            super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
        }
    }

    public void addTabListener(TabListener listener) {
        tabListeners.add(listener);
    }

    public void removeTabListener(TabListener listener) {
        tabListeners.remove(listener);
    }

    void fireTabAdded(int index) {
        // Keeps selectedTab on the same tab after an insert; for example, if tab 2 is selected and
        // a tab is inserted at 1, the selection becomes 3.
        if (index <= selectedTab) {
            selectedTab++;
        }
        for (TabListener l : tabListeners) {
            l.tabAdded(index);
        }

        // The first tab added to an empty or unselected view becomes selected automatically.
        if (selectedTab == -1) {
            selectTab(index);
        }
    }

    void fireTabRemoved(int index, String title, Component comp) {
        for (TabListener l : tabListeners) {
            l.tabRemoved(index, title, comp);
        }
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public Tabview() {
        flowLayout.setHgap(0);
        flowLayout.setVgap(0);
        flowLayout.setAlignment(10);

        tabs = new JPanel(flowLayout);
        tabs.setBackground(BACKGROUND);

        tabListeners = new HashSet<TabListener>();
        selectionModel = new SelModel();

        tabs.setBackground(BACKGROUND);
        tabs.setBorder(null);
        setBackground(BACKGROUND);

        content.setBackground(SELECTED_BACKGROUND);
        setBorder(null);

        setLayout(new BorderLayout());
        add(tabs, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);

        // Lets outside code drive selection through the model; a change fired by selectTab comes
        // back here with the same index and so does nothing.
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                selectTab(listSelectionEvent.getFirstIndex());
            }
        });
    }
}
