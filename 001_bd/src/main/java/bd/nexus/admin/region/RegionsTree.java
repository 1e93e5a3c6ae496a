/*
 * Shows the region lists of one organism and build as a tree table under a hidden root, with
 * tooltips and a popup menu for nodes that carry a region list. init must run first: it builds the
 * model, then the root node, which shares the model's TreeModelSupport, then the JXTreeTable and
 * its listeners. That order matters because initRoot reads model. populateRegionPathMap walks the
 * tree and maps each leaf name to every slash-separated path where it occurs, a TreeMap of the
 * kind RegionsCreateEditPanel takes as existing names.
 */
package bd.nexus.admin.region;

import bd.nexus.view.cn.preftree.JXTreeTableArrowKeyListener;
import bd.nexus.view.cn.preftree.PrefsTreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.tree.TreeModelSupport;

public class RegionsTree extends JPanel {

    /**
     * Set by init; model, root and jxTreeTable stay null until init runs.
     */
    JXTreeTable jxTreeTable;
    protected RegionsTreeTableModel model;
    protected RootRegionNode root;

    public RegionsTree() {
        super();
        setLayout(new BorderLayout());
    }

    /**
     * Recurses through folders, extending the path with each folder name, and records each leaf
     * under its own name. E.g. prefix /p, folder a, leaf x gives x -> [/p/a/x]; the same leaf name
     * in two folders gets both paths in its list.
     */
    private void addChildPaths(String parentsPath, RegionsTreeNode node, Map<String,List<String>> accumMap) {
        // A null or empty name adds no segment, so a nameless root leaves the prefix unchanged.
        String ownPath = node.name != null && !node.name.isEmpty() ? parentsPath + "/" + node.name : parentsPath;

        for ( int i = 0; i < node.getChildCount(); i++ ) {
            TreeNode child = node.getChildAt(i);
            if ( child.isLeaf() ) {
                String name = ((RegionsTreeNode)child).name;
                String pathValue = ownPath + "/" + ((RegionsTreeNode)child).name;
                // Lists are created lazily with room for a few paths, since most names occur once
                // or a few times.
                List<String> list = accumMap.get(name);
                if ( list == null ) {
                    list = new ArrayList<>(4);
                    accumMap.put(name, list);
                }
                list.add(pathValue);
            } else {
                addChildPaths(ownPath, (RegionsTreeNode)child, accumMap);
            }
        }
    }

    /**
     * Needs init to have set root; entries are added to accumMap without clearing what is already
     * there.
     */
    void populateRegionPathMap(String prefix, TreeMap<String,List<String>> accumMap) {
        addChildPaths(prefix, root, accumMap);
    }

    protected RegionsTreeTableModel getModel() {
        return model;
    }

    /**
     * Exposes the inherited modelSupport, which initRoot hands to the root node.
     */
    static public class RegionsTreeTableModel extends PrefsTreeTableModel {

        public RegionsTreeTableModel(List<String> columnNames, List<Class> columnClasses) {
            super(null, columnNames, columnClasses);
        }

        public TreeModelSupport getSupport() {
            return modelSupport;
        }
    }

    public void init(String organism, String build) {
        model = initModel();
        root = initRoot(organism, build);
        model.setRoot(root);
        jxTreeTable = initTreeTable(model);
        // Hiding the root makes its children the top-level rows.
        jxTreeTable.setRootVisible(false);
        jxTreeTable.setDragEnabled(false);
        add(new JScrollPane(jxTreeTable), BorderLayout.CENTER);

        // The popup trigger is checked on both press and release because platforms differ in which
        // event carries it.
        jxTreeTable.addMouseListener(new MouseAdapter() {
            void showMenu(MouseEvent e) {
                final TreePath path = jxTreeTable.getPathForLocation(e.getX(), e.getY());
                if ( path == null ) return;
                final RegionsTreeNode n = (RegionsTreeNode)path.getLastPathComponent();
                if ( n.getRegionList() == null ) {
                    return; // no region list attached
                }
                JPopupMenu menu = new JPopupMenu();
                Action copy = new AbstractAction("Copy Name") {
                    public void actionPerformed(ActionEvent e) {
                        String name = n.getRegionList().fullName();

                        // skip over the first two path segments
                        int slash = name.indexOf("/");
                        // E.g. a/b/c/d becomes c/d; with fewer than two slashes the second search
                        // returns -1 and the whole name is copied.
                        slash = name.indexOf("/", slash + 1);

                        name = name.substring(slash + 1);

                        StringSelection selection = new StringSelection(name);
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // The selection is also passed as its own clipboard owner.
                        clipboard.setContents(selection, selection);
                    }
                };
                Action delete = new AbstractAction("Delete...") {
                    public void actionPerformed(ActionEvent e) {

                    }
                };
                Action edit = new AbstractAction("Edit...") {
                    public void actionPerformed(ActionEvent e) {

                    }
                };
                menu.add(copy);
                menu.show(jxTreeTable, e.getX(), e.getY());
            }
            public void mousePressed(MouseEvent e) {
                if ( e.isPopupTrigger() ) {
                    showMenu(e);
                }
            }
            public void mouseReleased(MouseEvent e) {
                if ( e.isPopupTrigger() ) {
                    showMenu(e);
                }
            }
        });
    }

    /**
     * Three String columns; their order here fixes the column order in the table.
     */
    protected RegionsTreeTableModel initModel() {
        List<String> colNames = Arrays.asList("Name", "Description", "Version");
        List<Class> colClasses = Arrays.asList(String.class, String.class, String.class);
        return new RegionsTreeTableModel(colNames, colClasses);
    }

    /**
     * Reads model, so it must run after initModel.
     */
    protected RootRegionNode initRoot(String organism, String build) {
        return new RootRegionNode(organism, build, model.getSupport());
    }

    protected JXTreeTable initTreeTable(RegionsTreeTableModel treeModel) {
        JXTreeTable result = new JXTreeTable(treeModel) {
            // Only nodes with a region list get a tooltip, an HTML table of label, source, version
            // and description; other rows return null and show none.
            public String getToolTipText(MouseEvent event) {
                final TreePath path = getPathForLocation(event.getX(), event.getY());
                if ( path == null ) return null;
                final RegionsTreeNode n = (RegionsTreeNode)path.getLastPathComponent();
                if ( n.getRegionList() != null ) {
                    String result = "<html><table border='0'>";
                    result += "<tr><td valign='top'>Name:</td><td>" + n.getLabel() + "</td></tr>";
                    result += "<tr><td valign='top'>Source:</td><td>" + n.getSource() + "</td></tr>";
                    result += "<tr><td valign='top'>Version:</td><td>" + n.getVersion() + "</td></tr>";
                    result += "<tr><td valign='top'>Description:</td><td width='250'>" + n.getDescription() + "</td></tr>";
                    result += "</table></html>";
                    return result;
                }
                return null;
            }
        };
        // Adds arrow-key navigation through the tree rows.
        result.addKeyListener(new JXTreeTableArrowKeyListener(result));
        result.setTreeCellRenderer(new RegionNodeTreeCellRenderer());
        return result;
    }

    private class RegionNodeTreeCellRenderer implements TreeCellRenderer {

        /**
         * One label is reused for every cell; each call resets its text, icon and foreground so no
         * state carries over between rows.
         */
        private final JLabel label;

        private RegionNodeTreeCellRenderer() {
            label = new JLabel();
        }

        public Component getTreeCellRendererComponent(JTree jTree,
                                                      Object value,
                                                      boolean selected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus) {
            final RegionsTreeNode node = (RegionsTreeNode)value;
            leaf = node.isLeaf();
            label.setText(node.getLabel());
            // Only folders get an icon, open or closed by expansion state; other nodes show text
            // alone.
            label.setIcon((!node.isFolder()) ? null : expanded
                             ? UIManager.getIcon("Tree.openIcon")
                             : UIManager.getIcon("Tree.closedIcon"));
            // Foreground follows the look-and-feel tree colors for selected and unselected rows.
            label.setForeground((selected)
                                   ? UIManager.getColor("Tree.selectionForeground")
                                   : UIManager.getColor("Tree.textForeground"));
            return label;
        }
    }
}
