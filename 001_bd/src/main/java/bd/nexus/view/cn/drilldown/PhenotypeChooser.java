/*
 * Builds a Swing panel for choosing a list of ontology terms, and can show it as a modal dialog.
 * The left side has a tree that loads each term's subtypes only when its node first expands, and
 * below it a list of search results that is refilled on every edit of the search field.
 * Double-clicks and the Add button send chosen terms through addToSelection into the selection
 * list on the right, which holds no null and no repeated terms. Save copies that list, closes any
 * open dialog and then calls onSave; Cancel and the window's close button both close the dialog
 * and then call onCancel.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.hpo.HPOAccessor;
import bd.nexus.hpo.Phenotype;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Lets the user pick phenotypes (Human Phenotype Ontology terms): by browsing the ontology from
 * its root or by searching terms by name or id, adding them to the selection. Save hands the
 * selection to {@link #onSave}, Cancel calls {@link #onCancel}; shown with {@link #showDialog} it
 * is a modal dialog that closes on either.
 */
public abstract class PhenotypeChooser extends JPanel {

    /**
     * Applied after sorting, so the first 500 matches in label order are kept and the rest
     * dropped.
     */
    private static final int MAX_SEARCH_RESULTS = 500;
    /**
     * Orders both the search results and the children of each tree node.
     */
    private static final Comparator<Phenotype> BY_LABEL = Comparator.comparing(Phenotype::getLabel, String.CASE_INSENSITIVE_ORDER);

    private final HPOAccessor accessor;
    private final DefaultListModel<Phenotype> selectionModel = new DefaultListModel<>();
    private final DefaultListModel<Phenotype> searchModel = new DefaultListModel<>();
    private final JTree tree;
    private final JList<Phenotype> searchList = new JList<>(searchModel);
    private final JList<Phenotype> selectionList = new JList<>(selectionModel);
    private final JTextField searchField = new JTextField();
    /**
     * Set only while a dialog from showDialog is open; closeDialog nulls it, so Save and Cancel
     * close nothing when the panel is embedded elsewhere.
     */
    private JDialog dialog;

    protected PhenotypeChooser(HPOAccessor accessor) {
        super(new BorderLayout(6, 6));
        this.accessor = accessor;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // With the model built to ask allowsChildren, a term without subtypes shows as a leaf, and
        // any other term shows an expand handle before its children are loaded.
        DefaultMutableTreeNode root = node(accessor.getRoot());
        tree = new JTree(new DefaultTreeModel(root, true));
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                // Children must be in place before the expansion happens; loadChildren returns
                // early for a node that is already filled.
                loadChildren((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        // The root is filled up front so the first level shows at once; the expansion below then
        // finds it filled and adds nothing.
        loadChildren(root);
        tree.expandPath(new TreePath(root));
        // Wrapped in a supplier so the tree selection is read at click time, not when the listener
        // is made.
        tree.addMouseListener(doubleClickAdds(() -> selectedTreePhenotypes()));
        searchList.addMouseListener(doubleClickAdds(searchList::getSelectedValuesList));

        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                search();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                search();
            }
        });

        JPanel searchPanel = new JPanel(new BorderLayout(4, 4));
        searchPanel.add(new JLabel("Search:"), BorderLayout.WEST);
        searchPanel.add(searchField, BorderLayout.CENTER);
        // Tree above, search results below, each taking half the height.
        JPanel browse = new JPanel(new GridLayout(2, 1, 4, 4));
        browse.add(new JScrollPane(tree));
        browse.add(new JScrollPane(searchList));
        JPanel left = new JPanel(new BorderLayout(4, 4));
        left.add(searchPanel, BorderLayout.NORTH);
        left.add(browse, BorderLayout.CENTER);

        JButton add = new JButton("Add >");
        // Adds from both the tree and the search list; a term selected in both is added once,
        // because addToSelection skips entries already present.
        add.addActionListener(e -> {
            addToSelection(selectedTreePhenotypes());
            addToSelection(searchList.getSelectedValuesList());
        });
        JButton remove = new JButton("< Remove");
        // Terms are never repeated in the model, so removeElement drops exactly the selected
        // entries.
        remove.addActionListener(e -> selectionList.getSelectedValuesList().forEach(selectionModel::removeElement));
        JPanel addRemove = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addRemove.add(add);
        addRemove.add(remove);
        JPanel right = new JPanel(new BorderLayout(4, 4));
        right.add(new JLabel("Selected phenotypes:"), BorderLayout.NORTH);
        right.add(new JScrollPane(selectionList), BorderLayout.CENTER);
        right.add(addRemove, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
        // The left side takes 60% of any extra width.
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);

        JButton save = new JButton("Save");
        save.addActionListener(e -> {
            // Read before closeDialog swaps out the content pane; onSave gets its own list, which
            // later edits of the model do not change.
            List<Phenotype> selection = getSelection();
            closeDialog();
            onSave(selection);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            closeDialog();
            onCancel();
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);
        add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(800, 500));
    }

    /** Called with the chosen phenotypes when the user saves. */
    protected abstract void onSave(List<Phenotype> selection);

    /** Called when the user cancels (or closes the dialog). */
    protected abstract void onCancel();

    /** The release of the ontology the phenotypes come from. */
    public String getOntologyRelease() {
        return accessor.getOntologyRelease();
    }

    /** Starts from these phenotypes (unknown ones, null, are left out). */
    public void setSelection(List<Phenotype> selection) {
        // The list must be non-null, since addToSelection iterates it; nulls and repeats in it are
        // dropped and the order of first occurrence is kept.
        selectionModel.clear();
        addToSelection(selection);
    }

    public List<Phenotype> getSelection() {
        List<Phenotype> result = new ArrayList<>();
        for (int i = 0; i < selectionModel.size(); i++) {
            result.add(selectionModel.get(i));
        }
        return result;
    }

    /** Shows the chooser as a modal dialog over parent, starting from the selection. */
    public void showDialog(Window parent, List<Phenotype> selection) {
        setSelection(selection);
        // Clearing the text fires a document event, so search runs and empties the result list.
        searchField.setText("");
        // APPLICATION_MODAL makes setVisible(true) below block until closeDialog hides the dialog.
        dialog = new JDialog(parent, "Phenotypes (Release " + getOntologyRelease() + ")", Dialog.ModalityType.APPLICATION_MODAL);
        // The close button does nothing by itself, so closing goes through windowClosing and
        // behaves like Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeDialog();
                onCancel();
            }
        });
        dialog.setContentPane(this);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Shows the chooser as a modal dialog opened from a popup window (over it while it is shown,
     * else over parent).
     */
    public void showDialog(Window popupWindow, Window parent, List<Phenotype> selection) {
        // A popup that is not showing, or is null, falls back to parent.
        showDialog(popupWindow != null && popupWindow.isShowing() ? popupWindow : parent, selection);
    }

    private void closeDialog() {
        if (dialog != null) {
            // The field is cleared before hiding, so any later call finds it null and does
            // nothing.
            JDialog d = dialog;
            dialog = null;
            d.setVisible(false);
            // Replacing the content pane detaches this panel from the disposed dialog, so the next
            // showDialog can put it in a new one.
            d.setContentPane(new JPanel());
            d.dispose();
        }
    }

    private void addToSelection(List<Phenotype> phenotypes) {
        for (Phenotype p : phenotypes) {
            // contains compares with equals over the whole list, a linear scan for each added
            // term.
            if (p != null && !selectionModel.contains(p)) {
                selectionModel.addElement(p);
            }
        }
    }

    private List<Phenotype> selectedTreePhenotypes() {
        List<Phenotype> result = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                // Every node is built by node(), so its user object is always a Phenotype.
                result.add((Phenotype) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
            }
        }
        return result;
    }

    private MouseAdapter doubleClickAdds(java.util.function.Supplier<List<Phenotype>> chosen) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a count of exactly 2 adds; a third quick click counts 3 and adds nothing
                // again.
                if (e.getClickCount() == 2) {
                    addToSelection(chosen.get());
                }
            }
        };
    }

    /** Lists the terms whose label or id contains the search text (up to a limit), by label. */
    private void search() {
        searchModel.clear();
        // Trimmed and lowered once here, so matching below ignores case and surrounding spaces.
        String text = searchField.getText().trim().toLowerCase(Locale.ROOT);
        // With fewer than two characters the list stays empty: "a" shows nothing, "ab" starts a
        // search.
        if (text.length() < 2) {
            return;
        }
        // Every term is scanned on each keystroke; a term matches when its label or its id
        // contains the text.
        List<Phenotype> found = accessor.getAllPhenotypes().stream()
                .filter(p -> p.getLabel().toLowerCase(Locale.ROOT).contains(text) || p.getId().toLowerCase(Locale.ROOT).contains(text))
                .sorted(BY_LABEL)
                .limit(MAX_SEARCH_RESULTS)
                .collect(Collectors.toList());
        found.forEach(searchModel::addElement);
    }

    private static DefaultMutableTreeNode node(Phenotype p) {
        // The second argument marks leaves: only a term with subtypes may have children.
        return new DefaultMutableTreeNode(p, !p.getSubtypes().isEmpty());
    }

    /** Fills a tree node's children (the term's subtypes, by label) the first time it opens. */
    private void loadChildren(DefaultMutableTreeNode parent) {
        // A node that already has children, or may not have any, is left alone, so expanding a
        // node again adds no repeats.
        if (parent.getChildCount() > 0 || !parent.getAllowsChildren()) {
            return;
        }
        Phenotype p = (Phenotype) parent.getUserObject();
        // The subtypes are copied before sorting, so the term's own list keeps its order.
        List<Phenotype> subtypes = new ArrayList<>(p.getSubtypes());
        subtypes.sort(BY_LABEL);
        for (Phenotype s : subtypes) {
            parent.add(node(s));
        }
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(parent);
    }
}
