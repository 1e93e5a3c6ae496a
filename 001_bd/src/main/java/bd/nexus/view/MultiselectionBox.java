/*
 * A panel that shows a label such as "Name: 2/5" next to an arrow; clicking either one opens an
 * undecorated popup dialog with one checkbox per boolean property, or a custom component for each
 * CustomProperty. setProperties builds the popup grid. Each checkbox writes its state to its
 * property and listens for property changes, which keeps both in step. Every change recounts the
 * selections and notifies weak change listeners when the count moves. Open popups sit on a shared
 * static stack, so a box nested inside another box's popup keeps its parent open. An
 * application-wide mouse listener closes all popups on any press outside them.
 */
package bd.nexus.view;

import bd.nexus.NamedProperty;
import bd.nexus.Property;
import bd.uiutil.I18nNavigationBarLabels;
import bd.uiutil.UIResources;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class MultiselectionBox extends JPanel {

    //Set when the property count is above MAX_PROPS
    private boolean scrollable = false;

    /**
     * Uses the menu font instead of the checkbox font.
     */
    public static class Menu extends MultiselectionBox {

        public Menu(String label) {
            super(label, new JMenu().getFont());
        }
    }

    /**
     * A property that supplies its own popup component and reports selection through isSelected
     * rather than its boolean value; the selection count uses isSelected for these.
     */
    public static abstract class CustomProperty extends NamedProperty<Boolean> {

        public CustomProperty(String name, boolean value) {
            super(name, value);
        }

        public abstract JComponent createUI(MultiselectionBox owner);

        public abstract boolean isSelected();

        /**
         * Listeners are weak keys, so a listener with no other strong reference can be collected
         * and then stops being notified.
         */
        private final Map<ChangeListener, Void> changeListeners = new WeakHashMap<>();

        public void addWeakChangeListener(ChangeListener l) {
            changeListeners.put(l, null);
        }

        protected void fireChange() {
            final ChangeEvent event = new ChangeEvent(this);
            for (final ChangeListener l : changeListeners.keySet())
                if (l != null)
                    l.stateChanged(event);
        }
    }


    /**
     * Lets a custom property's component refresh the label and the count after changing its own
     * state.
     */
    public void customPropertyChanged() {
        updateToolSelectionText();
    }

    /**
     * Picks the label shown when nothing is selected: "None" in conjunction mode, "All" otherwise.
     */
    private boolean conjunction = false;

    public void setConjunction(boolean value) {
        this.conjunction = value;
    }

    public boolean isConjunction() {
        return this.conjunction;
    }

    public Window getPopupWindow() {
        return pup == null ? null : pup.getWindow();
    }

    private static final Icon arrow = UIResources.loadIcon("PopupMenuDownArrow.png");
    private final Font controlFont;

    /**
     * Marks popup content, so that walking up the component tree can find the owning box from
     * getParentMenu or isInPopup.
     */
    class ContentPanel extends JPanel {

        public MultiselectionBox getBox() {
            return MultiselectionBox.this;
        }
    }

    private final JPanel toolMenu = new ContentPanel();

    private final JLabel toolSelection;
    private final JLabel arrowDisplay;
    private String text;

    public JPanel getMenuContent() {
        return toolMenu;
    }

    public MultiselectionBox() {
        this("");
    }

    public MultiselectionBox(String text) {
        this(text, new JCheckBox().getFont());
    }

    public MultiselectionBox(String text, Font font) {
        toolMenu.setBackground(MenuColor);
        toolMenu.setLayout(new MigLayout("insets 0"));

        toolSelection = new JLabel();
        arrowDisplay = new JLabel(arrow);
        this.text = "";
        this.selectedCount = 0;
        this.changeListeners = new WeakHashMap<>();
        this.editable = true;
        this.boxes = new ArrayList<>();
        this.props = new ArrayList<>();
        // Forwards changes from custom property components to this box's own listeners.
        this.subMenuListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent changeEvent) {
                fireChange();
            }
        };
        // A press on the label or the arrow toggles the popup.
        this.click = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                doClick();
            }
        };
        this.popupOffset = new Point(0, 0);
        this.h = 11;

        controlFont = font;

        initComponents();

        // setText only stores the text and the offset h; the label itself shows the text only
        // after updateToolSelectionText runs, as it does in setProperties.
        setText(text);
    }


    public void setText(String s) {
        // h is how far the popup drops below the label in doClick: 11 pixels for empty text, 20
        // otherwise.
        this.h = s.length() == 0 ? 11 : 20;
        this.text = s;
    }

    /**
     * A shared label used only to measure how wide tooltip text would render.
     */
    static JLabel tooltipLayout = new JLabel();

    private int selectedCount;

    private final Map<ChangeListener, Void> changeListeners;

    private boolean editable;

    private final List<JComponent> boxes;

    /**
     * Parallel to boxes before any call to setProperties, and read by updateToolSelectionText for
     * names and selection.
     */
    protected final List<NamedProperty<Boolean>> props;

    /**
     * Above this count the grid becomes a single scrolling column.
     */
    private static final int MAX_PROPS = 30;

    public int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Listeners are notified only when the count actually changes.
     */
    private void setSelectedCount(int v) {
        if (selectedCount != v) {
            this.selectedCount = v;
            fireChange();
        }
    }

    public void addWeakChangeListener(ChangeListener l) {
        changeListeners.put(l, null);
    }

    protected void fireChange() {
        final ChangeEvent event = new ChangeEvent(this);
        for (final ChangeListener l : changeListeners.keySet())
            if (l != null)
                l.stateChanged(event);
    }

    /**
     * Update text of tool selection
     */
    private void updateToolSelectionText() {
        // Take text "Type" with properties A, B and C, of which A and C are selected: the label
        // reads "Type: 2/3" and the tooltip "Type: A, C". With none selected, both read "Type:
        // None" or "Type: All" depending on conjunction; with all selected, the label shows "3/3"
        // and the tooltip "Type: All".
        int count = 0;
        if (text.length() > 0) {
            String tooltip = null;
            String comma = "";
            tooltip = text + ": ";

            for (final NamedProperty<Boolean> p : props) {
                boolean selected = p.get();
                if (p instanceof CustomProperty)
                    selected = ((CustomProperty) p).isSelected();

                if (selected) {
                    count++;
                    if (tooltip == null)
                        tooltip = "";
                    tooltip += comma;
                    tooltip += p.getName();

                    comma = ", ";
                }
            }

            final String zero = isConjunction() ? "None" : "All";

            if (count == 0)
                tooltip = text + ": " + zero;
            else if (count == props.size())
                tooltip = text + ": All";
            else {
                // Tooltips wider than 300 pixels are wrapped in an HTML div of that width, so
                // Swing breaks them over lines.
                tooltipLayout.setText(tooltip);
                if (tooltipLayout.getPreferredSize().width > 300)
                    tooltip = "<html><div width='" + 300 + "'>" + tooltip + "</div></html>";
            }

            //Update & propagate
            toolSelection.setText(text + ": " + (count == 0 ? zero : count + "/" + props.size()));
            toolSelection.setToolTipText(tooltip);
        } else {
            // Without text the label stays blank, but the count is still kept for getSelectedCount
            // and for listeners.
            for (final NamedProperty<Boolean> p : props)
                if (p instanceof CustomProperty ? ((CustomProperty) p).isSelected() : p.get())
                    count++;
            toolSelection.setText("");
            toolSelection.setToolTipText(null);
        }
        setSelectedCount(count);
    }

    public String getText() {
        return text;
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        toolSelection.setEnabled(value);
    }

    public void setEditable(boolean value) {
        this.editable = value;
        updateEditable();
    }

    /**
     * The label and arrow are enabled whenever any items exist, whatever editable says; editable
     * governs only the items themselves.
     */
    private void updateEditable() {
        boolean value = editable;
        toolSelection.setEnabled(boxes.size() > 0);
        arrowDisplay.setEnabled(boxes.size() > 0);
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setEnabled(value);
        }
    }

    private static final Color MenuColor = new JPopupMenu().getBackground();

    final ChangeListener subMenuListener;

    final MouseListener click;

    private MenuPopup pup;

    /**
     * Replaces every item: it copies the array, rebuilds the popup content from scratch, refreshes
     * the enabled state and the label, and then fires a change even if the count did not move.
     */
    public void setProperties(NamedProperty<Boolean>[] props) {
        this.props.clear();
        for (final NamedProperty<Boolean> prop : props) {
            this.props.add(prop);
        }

        toolMenu.removeAll();
        // Drops any preferred size left over from an earlier large list, so the panel sizes to its
        // new content.
        toolMenu.setPreferredSize(null);
        boxes.clear();

        final JPanel target = new JPanel();
        target.setBackground(MenuColor);
        toolMenu.setLayout(new BorderLayout());

        final int cols;
        final int rows;

        //We break the columns at a certain length.
        if (props.length > MAX_PROPS) {
            // More than 30 properties gives one column with a row per property, and the result is
            // wrapped in a scroll pane.
            rows = props.length;
            cols = 1;
            scrollable = true;
        } else {
            //Aim for a decent number of rows per column, up to a maximum
            double root;
            // root starts at 8 and grows until three columns can hold every item. With 25
            // properties, 24 < 25 moves root to 9, and 27 stops the loop, giving 9 rows and
            // ceil(25/9) = 3 columns. With 30 properties, root stops at 10, giving 10 rows and 3
            // columns.
            for (root = 8; root * 3 < props.length; root += 1)
                if (root > 20)
                    break;
            rows = (int) (Math.ceil(root));
            cols = (int) (Math.ceil(props.length / root));
        }

        target.setLayout(new MigLayout("insets 0"));

        toolMenu.add(populateMenu(props, target, rows, cols), BorderLayout.CENTER);
        toolMenu.revalidate();
        toolMenu.repaint();
        updateEditable();
        updateToolSelectionText();
        fireChange();
    }

    /**
     * Returns the component to place in the popup: either the target panel, or a scroll pane
     * around it.
     */
    protected JComponent populateMenu(final NamedProperty<Boolean>[] props, JPanel target, final int rows, final int cols) {
        final JLabel test = new JLabel();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Items fill column-major: row 0 of a 9-row grid holds items 0, 9 and 18. The
                // loops still add them row by row, because MigLayout's wrap ends each visual row.
                final int i = col * rows + row;
                if (i >= props.length)
                    continue;

                final NamedProperty<Boolean> p = props[i];
                final JComponent item;
                if (p instanceof CustomProperty) {
                    final CustomProperty cp = (CustomProperty) p;
                    item = cp.createUI(this);
                    // The listener is registered weakly, and this box holds subMenuListener in a
                    // field, so the listener lives as long as the box.
                    cp.addWeakChangeListener(subMenuListener);
                } else {
                    final JCheckBox box = new JCheckBox(p.getName());
                    box.setFont(controlFont);
                    box.setSelected(p.get());
                    // The checkbox pushes its state into the property and refreshes the label; the
                    // property listener inside this anonymous class pushes property changes back
                    // into the checkbox.
                    box.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent changeEvent) {
                            p.set(box.isSelected());
                            updateToolSelectionText();
                        }

                        // Kept in a field so the weakly registered listener stays reachable for as
                        // long as the checkbox holds this change listener.
                        final Property.Listener<Boolean> propListener = new Property.Listener<Boolean>() {
                            @Override
                            public void onChange(Boolean oldValue, Boolean newValue) {
                                box.setSelected(newValue);
                            }
                        };

                        {
                            p.addWeakListener(propListener);
                        }
                    });
                    item = box;
                }
                boxes.add(item);

                // Ends a MigLayout row at the last column, or earlier when the next column has no
                // item in this row. With 25 items in 9 rows, row 7 wraps after column 1, because
                // the next index would be 25.
                final String wrap = (col + 1 == cols) || (((col + 1) * rows + row) >= props.length) ? "wrap" : "";

                //Item tooltip
                test.setText(p.getDescription());
                String tip = p.getDescription();
                // Item tooltips wider than 200 pixels are wrapped in HTML of that width.
                if (test.getPreferredSize().width > 200)
                    tip = "<html><div width='" + 200 + "'>" + tip + "</div></html>";
                item.setToolTipText(tip);

                target.add(item, wrap);
            }
        }

        JComponent result = target;

        //add scrollbars
        if (scrollable) {
            final JScrollPane scroll = new JScrollPane(target);
            scroll.setBorder(null);
            result = scroll;
        }

        // Large lists are cut to about ten rows, using the average row height, and made 20 pixels
        // wider than the content. For example, 40 rows with a preferred height of 800 gives 20
        // pixels per row, so the pane is 200 pixels tall.
        if (props.length > MAX_PROPS) {
            int targetWidth = target.getPreferredSize().width;
            final Dimension prefSize = result.getPreferredSize();
            result.setPreferredSize(new Dimension(Math.max(prefSize.width, targetWidth + 20), 10 * (prefSize.height / rows)));
        }
        return result;

    }

    /**
     * Walks up from the label to the nearest ContentPanel. A non-null result means this box sits
     * inside another box's popup.
     */
    private MultiselectionBox getParentMenu() {
        Component p = toolSelection;
        while (p != null) {
            p = p.getParent();
            if (p instanceof ContentPanel)
                return ((ContentPanel) p).getBox();
        }
        return null;
    }

    public void hidePopups() {
        hideNonParent();
    }

    /**
     * Hide popup everywhere except this menu and parents.
     */
    private void hideNonParent() {
        // Pops popups off the top of the stack until it reaches this box or its parent, so the
        // chain of enclosing popups stays open.
        final MultiselectionBox par = getParentMenu();
        while (!currentPopup.empty()) {
            if (currentPopup.peek() == this || currentPopup.peek() == par)
                return;
            currentPopup.pop().hidePopup();
        }
    }

    private static void hideAllPopups() {
        if (currentPopup.size() > 0) {
            // Copies the stack first, because each hidePopup removes its box from the stack during
            // the loop.
            final List<MultiselectionBox> popups = new ArrayList<>(currentPopup);
            for (final MultiselectionBox box : popups)
                box.hidePopup();
        }
    }

    public void hidePopup() {
        if (pup != null)
            pup.hide();

        pup = null;
    }

    /**
     * Store the currently open popups
     */
    private static final Stack<MultiselectionBox> currentPopup = new Stack<>();

    /**
     * Listener for tracking when to hide the menu
     */
    private static AWTEventListener allMouseListener;

    /**
     * A press counts as inside when the component or any ancestor is a table cell renderer, a
     * popup dialog, a box or popup content. Presses on a box are left to doClick, which hides the
     * non-parent popups itself.
     */
    private static boolean isInPopup(Component c) {
        while (c != null) {
            if (c instanceof TableCellRenderer)
                return true;
            if (c instanceof MenuWindow)
                return true;
            if (c instanceof MultiselectionBox)
                return true;
            if (c instanceof ContentPanel)
                return true;
            c = c.getParent();
        }
        return false;
    }

    private static void addMouseListenerIfNecessary() {
        // Installed once, on the first click that opens a popup; it watches every mouse event in
        // the application.
        if (allMouseListener == null) {
            allMouseListener = new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent event) {
                    // Hide all popups when the mouse is pressed outside of them
                    if (!currentPopup.empty() && MouseEvent.MOUSE_PRESSED == event.getID()) {
                        // Only presses are handled, and only while at least one popup is open.
                        final Object obj = event.getSource();
                        if (obj instanceof Component) {
                            final Component c = (Component) obj;
                            if (!isInPopup(c))
                                hideAllPopups();
                        }
                    }
                }
            };
            Toolkit.getDefaultToolkit().addAWTEventListener(allMouseListener, AWTEvent.MOUSE_EVENT_MASK);
        }
    }

    /**
     * Menu popup windows subclass.
     */
    private static class MenuWindow extends JDialog {
        MenuWindow(Window w) {
            super(w);
        }
    }

    /**
     * An actual popup menu
     */
    private class MenuPopup {

        private final JDialog window;

        public JDialog getWindow() {
            return window;
        }

        /**
         * Builds a non-modal, undecorated, non-resizable dialog owned by the given window, placed
         * at the given screen point and sized to the content's preferred size.
         */
        MenuPopup(Window base, JComponent content, int x, int y) {
            window = new MenuWindow(base);
            this.window.setUndecorated(true);
            this.window.setType(Window.Type.POPUP);
            this.window.setModal(false);
            this.window.getRootPane().setFocusable(true);
            this.window.setResizable(false);
            this.window.setFocusable(true);
            this.window.setLocation(x, y);
            this.window.setContentPane(content);
            content.setBorder(new JPopupMenu().getBorder());
            this.window.setSize(content.getPreferredSize());

            // Escape closes the popup both through a key listener on the dialog and through a key
            // binding that works while any child has focus.
            this.window.addKeyListener(new KeyAdapter() {

                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                        hide();
                }
            });

            final ActionListener escListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    hide();
                }
            };
            this.window.getRootPane().registerKeyboardAction(escListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            // Hiding or closing the owner window hides this popup; hide removes both listeners
            // again.
            this.window.getOwner().addComponentListener(ownerListener);
            this.window.getOwner().addWindowListener(closingListener);

            //Return focus to the parent popup when this one closes
            this.window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowActivated(WindowEvent windowEvent) {
                    super.windowActivated(windowEvent);
                }

                // When a nested popup closes, focus returns to the parent popup later on the event
                // thread, if that parent is still open.
                @Override
                public void windowClosed(WindowEvent windowEvent) {
                    final MultiselectionBox par = getParentMenu();
                    if (par != null)
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (par.pup != null)
                                    par.pup.getWindow().requestFocus();
                            }
                        });
                }
            });

        }

        public void show() {
            // Pushing on show keeps the stack order the same as the nesting order.
            currentPopup.push(MultiselectionBox.this);
            window.setVisible(true);
        }

        private boolean hidden = false;

        public void hide() {
            // hide can be reached from several listeners and from hidePopup; the flag turns repeat
            // calls into no-ops.
            if (hidden)
                return;
            hidden = true;

            window.getOwner().removeComponentListener(ownerListener);
            window.getOwner().removeWindowListener(closingListener);

            currentPopup.remove(MultiselectionBox.this);
            window.setVisible(false);
            window.dispose();
        }

        final ComponentListener ownerListener = new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent componentEvent) {
                hide();
            }
        };

        final WindowListener closingListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                hide();
            }
        };
    }

    //Show the popup, or hide it if it is already open
    public void doClick() {
        // A box already on the stack has its popup open, so the click closes it instead.
        final boolean popupTriggerEnabled = !currentPopup.contains(this);

        if (isEnabled() && popupTriggerEnabled) {
            final Point pt = toolSelection.getLocationOnScreen();

            addMouseListenerIfNecessary();

            final MultiselectionBox parent = getParentMenu();

            //Hide other popups in the stack not parents of this
            List<MultiselectionBox> nonParents = new ArrayList<>();
            // Collects the popups above the parent on the stack, newest first. With no parent,
            // every open popup is collected; these are hidden once the new popup shows.
            if (parent != null) {
                for (int i = currentPopup.size() - 1; i >= 0; i--) {
                    if (currentPopup.get(i) == parent)
                        break;
                    nonParents.add(currentPopup.get(i));
                }
            } else
                nonParents.addAll(currentPopup);

            // A nested box's dialog is owned by its parent's popup window. x shifts left by w, the
            // checkbox's left border inset, and y drops h pixels below the label, plus any
            // popupOffset.
            pup = new MenuPopup(parent == null ? SwingUtilities.getWindowAncestor(this) : parent.pup.getWindow(),
                    toolMenu,
                    pt.x + popupOffset.x - w,
                    pt.y + popupOffset.y + h);

            pup.show();

            // These popups are removed by identity in hidePopup, so the entry just pushed for this
            // box stays on the stack.
            for (final MultiselectionBox box : nonParents)
                box.hidePopup();
        } else
            this.hidePopup();
    }

    private Point popupOffset;

    public int getLeftMargin() {
        return leftMargin;
    }

    private int w;
    int h;
    private int leftMargin;

    private void initComponents() {
        this.toolSelection.setFont(controlFont);

        final JCheckBox dummy = new JCheckBox();
        dummy.setFont(controlFont);

        //This is to mimic the append margin easily
        w = dummy.getBorder().getBorderInsets(dummy).left;
        // leftMargin is the width of an empty checkbox in this font minus its left border inset.
        leftMargin = dummy.getPreferredSize().width - w;

        this.toolSelection.addMouseListener(click);
        this.arrowDisplay.addMouseListener(click);
        arrowDisplay.setToolTipText(getToolTip());

        arrowDisplay.setOpaque(false);


        this.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
        this.add(toolSelection);
        this.add(arrowDisplay);
        setOpaque(false);
    }

    /**
     * Both offsets are added to the popup position in doClick.
     */
    public void setPopupOffset(int x, int y) {
        this.popupOffset = new Point(x, y);
    }

    private String getToolTip() {
        return I18nNavigationBarLabels.translate("Modify selection");
    }
}
