/*
 * Adds three things to SwingX's DefaultTreeTableModel: a column class per column, taken from a
 * list, a public way to fire a path-changed event, and removal of all of a node's children as
 * individual remove events.
 */
package bd.nexus.view.cn.preftree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Tree table model for the preference tree, with a class per column
 */
@SuppressWarnings("serial")
public class PrefsTreeTableModel extends DefaultTreeTableModel {

    /**
     * Indexed by column number and expected to line up with the column identifiers passed to the
     * constructor.
     */
    List<Class> columnClasses;

    public PrefsTreeTableModel(TreeTableNode root, List<String> columnIdentifiers, List<Class> columnClasses) {
        super(root, columnIdentifiers);
        this.columnClasses = columnClasses;
    }

    @Override
    public Class getColumnClass(int column) {
        // A column outside the list's range throws IndexOutOfBoundsException.
        return columnClasses.get(column);
    }

    public void firePathChanged(TreePath subTreePath) {
        // Forwards to the superclass's protected modelSupport so that views redraw that path.
        modelSupport.firePathChanged(subTreePath);
    }

    public void removeAllChildrenFromParent(MutableTreeTableNode node) {
        Enumeration<? extends MutableTreeTableNode> children = node.children();
        List<MutableTreeTableNode> clearChildren = new ArrayList<>();
        //Children are collected first because removeNodeFromParent changes the collection being enumerated.
        while (children.hasMoreElements()) {
            clearChildren.add(children.nextElement());
        }
        for (MutableTreeTableNode child : clearChildren) {
            // Each child is removed separately, so listeners receive one removal event per child.
            removeNodeFromParent(child);
        }

    }


}
