/*
 * Shows annotation update entries in a modal dialog as a checkbox tree grouped by their
 * slash-separated paths, and lets the user mark checked entries as accepted, held or postponed
 * before saving. testAndShow loads the state in a worker, and showDialog trims it with
 * filteredState and builds the panel. The constructor builds the tree before the buttons, so tree
 * items and actions share updateState and the anySelected flag. Marking buttons change only the
 * in-memory state and repaint. Apply saves through the resource store and hides the dialog, and
 * Cancel hides it without saving.
 */
package bd.nexus.admin;

import bd.dbentities.support.AnnotationsUpdateState;
import bd.domainentities.core.NexusUser;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.JTreeUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import legacy.bd.ui.DialogUtil;
import legacy.bd.util.CompletionException;

import net.miginfocom.swing.MigLayout;

public class AnnotationUpdatesPanel extends JPanel {
    /**
     * Colors shared by the legend and by AnnotationTreeItem.setTextColor, so a leaf's text color
     * matches its legend entry; plain updates stay black.
     */
    private static final Color NEW_COLOR = Color.RED.brighter();
    private static final Color ACC_COLOR = Color.GREEN.darker();

    private static Color HOLD_COLOR = Color.BLUE.brighter();

    /**
     * The filtered clone this panel edits; every action and tree item reads and writes it, and
     * apply() saves it as a whole.
     */
    private final AnnotationsUpdateState updateState;
    private DefaultMutableTreeNode rootNode;
    /**
     * Every leaf item, in the order its path was first met; the actions and selectionChanged scan
     * this list rather than walking the tree.
     */
    private ArrayList<AnnotationTreeItem> leaves;
    private Action acceptAction;
    private Action holdAction;
    private Action notNowAction;
    private JTree jTree;
	/**
	 * True when at least one leaf is checked; it is set while the tree is built, kept current by
	 * selectionChanged, and decides whether the marking actions are enabled.
	 */
	private boolean anySelected;

    public AnnotationUpdatesPanel(AnnotationsUpdateState state) {
        updateState = state;
        final String rowFormat = "[top, grow][bottom]";
        setLayout(new MigLayout("fillx","",rowFormat));
        // The tree must be built before the button panel, because createButtonPanel reads
        // anySelected, which createCheckboxTree computes.
        jTree = createCheckboxTree();
        JScrollPane sp = new JScrollPane(jTree);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        add(sp, "growx, wrap push, growy");
        add(createLegendPanel(), "growx, wrap push");
        add(createButtonPanel(),"growx");
        setBackground(Color.WHITE);
    }

    /**
     * Returns a clone keeping only paths of at most three segments that have an update, are new,
     * or, when includeHolds is set, are held. For example "A/B/C/D" splits into four parts and is
     * dropped, while a held "A/B" survives only with includeHolds. Paths are iterated on the
     * original and removed from the clone.
     */
    private static AnnotationsUpdateState filteredState(AnnotationsUpdateState original, boolean includeHolds) {
        AnnotationsUpdateState state = original.makeClone();
        Iterator<String> paths = original.pathIterator();
        while (paths.hasNext()) {
            String path = paths.next();
            if(path.split("/").length > 3) state.removePath(path);
            else if (!state.hasUpdate(path) && !state.isNew(path) && (!includeHolds || !state.isHold(path))) {
                state.removePath(path);
            }
        }
        return state;
    }

    /**
     * Turns each slash-separated path into a chain of nodes, reusing nodes through nodeMap, which
     * is keyed by path prefix. With "Human/hg19" and "Human/hg38", "Human" is created once as a
     * plain TreeItem and both leaves hang under it as AnnotationTreeItems. Leaves are also
     * gathered into leaves, and anySelected becomes true if any leaf starts checked.
     */
    private JTree createCheckboxTree() {
        leaves = new ArrayList<AnnotationTreeItem>(updateState.getMap().keySet().size());
        rootNode = new DefaultMutableTreeNode("Organisms");
        Map<String, DefaultMutableTreeNode> nodeMap = new HashMap<String, DefaultMutableTreeNode>();
        nodeMap.put("Organisms",rootNode);
        Iterator<String> paths = updateState.pathIterator();
        while (paths.hasNext()) {
            String path = paths.next();
            String[] elements = path.split("/");
            DefaultMutableTreeNode parentNode = rootNode;
            String nodePath = null;
            int lastIdx = elements.length - 1;
            for (int idx=0; idx < elements.length; idx++) {
                // Cumulative prefix, such as "Human" then "Human/hg19", so equal names under
                // different parents get different nodes.
                nodePath = nodePath == null ? elements[idx] : nodePath + "/" + elements[idx];
                DefaultMutableTreeNode node = nodeMap.get(nodePath);
                if (node == null) {
                    Object userObject = null;
                    // Only the last segment becomes a selectable AnnotationTreeItem carrying the
                    // full path; earlier segments are grouping nodes.
                    if (idx < lastIdx) userObject = new JTreeUtils.TreeItem(elements[idx]);
                    else {
                        AnnotationTreeItem item = new AnnotationTreeItem(elements[idx], path);
						anySelected |= item.isSelected();
                        leaves.add(item);
                        userObject = item;
                    }
                    node = new DefaultMutableTreeNode(userObject);
                    nodeMap.put(nodePath, node);
                    parentNode.add(node);
                }
                parentNode = node;
            }
        }
        JTree tree = new JTree(rootNode);
        // getRowCount grows as rows expand, so this single pass also reaches rows revealed by
        // earlier expansions and opens every level.
        for (int rowIdx=0; rowIdx < tree.getRowCount(); rowIdx++) tree.expandRow(rowIdx);
        tree.setRootVisible(false);
        // Editing must be on for the checkbox editor to receive the clicks that toggle items.
        tree.setEditable(true);        
        tree.setCellRenderer(new JTreeUtils.CheckboxRenderer());
        tree.setCellEditor(new JTreeUtils.CheckboxEditor(tree));
        return tree;
    }

    private JPanel createLegendPanel() {
        JPanel legendPanel = new JPanel(new MigLayout());
        JLabel legend = new JLabel("Legend:   ");
        legend.setHorizontalAlignment(JLabel.LEFT);
        legendPanel.add(legend);
        JLabel na = new JLabel("new annotation   ");
        na.setHorizontalAlignment(JLabel.LEFT);
        na.setForeground(NEW_COLOR);
        legendPanel.add(na, "growx");
        JLabel update = new JLabel("update   ");
        update.setHorizontalAlignment(JLabel.LEFT);
        update.setForeground(Color.BLACK);
        legendPanel.add(update, "growx");
        JLabel hold = new JLabel("don't remind   ");
        hold.setHorizontalAlignment(JLabel.LEFT);
        hold.setForeground(HOLD_COLOR);
        legendPanel.add(hold,"growx");
        JLabel accept = new JLabel("accepted   ");
        accept.setHorizontalAlignment(JLabel.LEFT);
        accept.setForeground(ACC_COLOR);
        legendPanel.add(accept,"growx");
        legendPanel.setBackground(Color.WHITE);
        return legendPanel;
    }

    /**
     * The three marking actions change updateState only for checked leaves and repaint so the
     * colors refresh; nothing is saved until Apply.
     */
    private JPanel createButtonPanel() {
        acceptAction = new AbstractAction("Proceed") {

            public void actionPerformed(ActionEvent e) {
                for (AnnotationTreeItem item : leaves) if (item.isSelected()) updateState.setAccepted(item.path);
                jTree.repaint();
            }
        };
        // Proceed and Not now start enabled only if some leaf starts checked; selectionChanged
        // later keeps all three marking actions in step.
        acceptAction.setEnabled(anySelected);
        holdAction = new AbstractAction("Dont't remaind again") {

            public void actionPerformed(ActionEvent e) {
                for (AnnotationTreeItem item : leaves) if (item.isSelected()) updateState.setHold(item.path);
                jTree.repaint();
            }
        };
        notNowAction = new AbstractAction("Not now") {

            public void actionPerformed(ActionEvent e) {
                for (AnnotationTreeItem item : leaves) if (item.isSelected()) updateState.setUpdate(item.path);
                jTree.repaint();
            }
        };
        notNowAction.setEnabled(anySelected);
        
        Action applyAction = new AbstractAction("Apply") {
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        };

        Action cancelAction = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        // Three fixed columns for the marking buttons, a 60-pixel gap, then a growing column for
        // Apply and a last one for Cancel.
        JPanel buttonPanel = new JPanel(new MigLayout("fillx", "[][][]60[grow][]"));
        String constr = "align right";
        buttonPanel.add(createButton(notNowAction,Color.BLACK),constr);
        buttonPanel.add(createButton(holdAction,Color.BLACK),constr);
        buttonPanel.add(createButton(acceptAction,Color.BLACK),constr);
        buttonPanel.add(new JButton(applyAction), constr);
        buttonPanel.add(new JButton(cancelAction),constr);
        buttonPanel.setOpaque(true);
        buttonPanel.setBackground(Color.WHITE);
        return buttonPanel;
    }

    private JButton createButton(Action action, Color color) {
        JButton result = new JButton(action);
        result.setOpaque(false);
        result.setBackground(Color.WHITE);
        result.setForeground(color);
        return result;
    }

    /**
     * Same effect as the Proceed action: marks each checked leaf accepted, then repaints.
     */
    private void accepSelectedtUpdates() {
        for (AnnotationTreeItem item : leaves) if (item.isSelected()) updateState.setAccepted(item.path);
        jTree.repaint();
    }

    /**
     * Marks each checked leaf held, the status drawn in the "don't remind" color.
     */
    private void rejectSelectedUpdates() {
        for (AnnotationTreeItem item : leaves) {
            if (item.isSelected()) updateState.setHold(item.path);
            jTree.repaint();
        }
    }

    /**
     * Calls setUpdate for each checked leaf, as the Not now action does.
     */
    private void postphoneSelelectedUpdates() {
        for (AnnotationTreeItem item : leaves) {
            if (item.isSelected()) updateState.setUpdate(item.path);
            jTree.repaint();
        }
    }

    /**
     * Called from AnnotationTreeItem.setSelected on each toggle. It rescans leaves and touches the
     * actions only when the any-checked answer flips; checking a second leaf while one is already
     * checked changes nothing.
     */
    private void selectionChanged() {
        boolean sel = false;
        for (AnnotationTreeItem item : leaves) if (item.isSelected()) {sel = true; break;}
        if (anySelected != sel) {
            anySelected = sel;
            notNowAction.setEnabled(anySelected);
            acceptAction.setEnabled(anySelected);
            holdAction.setEnabled(anySelected);
        }
    }
   
    /**
     * build saves the whole state through the user's resource store, and use then hides the dialog
     * whatever value comes back.
     */
    private void apply() {
        new BdProgresslessWorker<Boolean>() {
            @Override
            protected Boolean build() {
                return NexusUser.user().resourceStore().saveAnnotationUpdateState(updateState);
            }

            @Override
            protected void use(Boolean result) {
                close();
            }
        }.start();
    }

    /**
     * Expects the panel to sit in a JDialog, as showDialog arranges; hiding it lets the modal
     * setVisible(true) call return.
     */
    private void close() {
        ((JDialog) getTopLevelAncestor()).setVisible(false);
    }

    /**
     * Checks whether there are annotation updates and runs <code>after</code> if there is nothing to show.
     * Launches the Annotation Updates dialog otherwise.
     * @param frame - the parent frame for the dialog.
     * @param after - the runnable to run after the dialog is hidden or if there is nothing to show.
     *              If this parameter is null then this method is called from menu and throws CompletionException instead.
     */
    public static void testAndShow(final JFrame frame, final Runnable after) {
        // The state is fetched in build and handed to showDialog in use, so the dialog opens only
        // once loading finishes.
        new BdProgresslessWorker<AnnotationsUpdateState>() {
            @Override
            protected AnnotationsUpdateState build() {
                return NexusUser.user().resourceStore().getAnnotUpdateState();
            }

            @Override
            protected void use(AnnotationsUpdateState state) {
                showDialog(frame, state, after);
            }
        }.start();
    }

    /**
     * An empty unfiltered state is reported as busy, while an empty filtered copy means there is
     * nothing to show. In menu mode both cases throw, and otherwise after runs. Menu mode also
     * keeps held paths when filtering.
     */
    private static void showDialog(JFrame frame, AnnotationsUpdateState state, Runnable after) {
        boolean menuMode = after == null;
        if (state.isEmpty()) {
            if (menuMode) throw new CompletionException("The Annotation Updater is currently busy.\nPlease check again later.");
            after.run();
        }
        else {
            AnnotationsUpdateState filtered = filteredState(state, menuMode);
            if (filtered.isEmpty()) {
                if (menuMode) throw new CompletionException("No new annotation update is available");
                after.run();
            }
            else {
                AnnotationUpdatesPanel panel = new AnnotationUpdatesPanel(filtered);
                JDialog dialog = new JDialog(frame);
                dialog.setTitle("Annotation Updates");
                dialog.getContentPane().add(panel);
                dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                dialog.pack();
                DialogUtil.getHeightRelativeScreenSize(0.55f, 0.4f);
                // Modal, so setVisible below blocks until close() hides the dialog or the user
                // closes it, and after runs only then.
                dialog.setModal(true);
                dialog.setResizable(false);
                DialogUtil.center(frame, dialog);
                dialog.setVisible(true);
                if (after != null) after.run();
            }
        }
    }

    /**
     * Gives each path a random status: remainder 0 marks it held, 1 marks it new, 2 queries
     * hasPath, and other remainders, including the negative values nextInt() % 5 can give, match
     * no case.
     */
    private static void randomize(AnnotationsUpdateState state) {
        Iterator<String> paths = state.pathIterator();
        Random rnd = new Random();
        while (paths.hasNext()) {
            String path = paths.next();
            int rn = rnd.nextInt() % 5;
            switch (rn) {
                case 0:
                    state.setHold(path); break;
                case 1:
                    state.setNew(path); break;
                case 2:
                    state.hasPath(path);
            }
        }
    }

    /**
     * Leaf item tying one tree checkbox to one full path in updateState.
     */
    private class AnnotationTreeItem extends JTreeUtils.TreeItem {

        private final String path;

        private AnnotationTreeItem(String label, String path) {
            super(label);
            this.path = path;
            // Calls the superclass setter directly so construction does not run selectionChanged,
            // which would reach the actions before createButtonPanel creates them. A leaf starts
            // checked exactly when its path has an update.
            super.setSelected(AnnotationUpdatesPanel.this.updateState.hasUpdate(path));

        }

        @Override
        public void setSelected(boolean value) {
            super.setSelected(value);
            // Every checkbox toggle passes through here, which keeps anySelected and the enabled
            // state of the actions current.
            selectionChanged();
        }

        @Override
        public String getLabel() {
            return name;
        }

        @Override
        protected void setTextColor(JTreeUtils.CheckboxRenderer renderer, JTree tree) {
            // Precedence is new, then accepted, then held, so a path that is both new and accepted
            // still shows the new color.
            Color color = Color.BLACK;
            if (updateState.isNew(path)) color = NEW_COLOR;
            else if (updateState.isAccepted(path)) color = ACC_COLOR;
            else if (updateState.isHold(path)) color = HOLD_COLOR;
            renderer.setForeground(color);
        }
    }
}
