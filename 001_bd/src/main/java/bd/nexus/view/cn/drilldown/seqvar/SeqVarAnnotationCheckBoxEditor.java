/*
 * Builds a checkbox cell editor for a JXTreeTable of SeqVarAnnotationNode rows and keeps the
 * tree's check states consistent after each edit. When editing stops, the edited row's value is
 * copied to all its descendants. Checking a row checks its ancestors, and unchecking one clears
 * ancestors left with no checked child.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Builds a checkbox cell editor that propagates selection changes through the tree.
 */
class SeqVarAnnotationCheckBoxEditor {
    /**
     * The listener reads this field, so a second buildEditor call on the same instance makes
     * earlier editors act on the new table.
     */
    private JXTreeTable treeTable;

    DefaultCellEditor buildEditor(final JXTreeTable jxTreeTable) {
        this.treeTable = jxTreeTable;
        final JCheckBox checkBox = new JCheckBox();

        /*
         * Center the checkbox in its cell.
         */
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);

        /*
         * Create the editor backed by the checkbox.
         */
        final DefaultCellEditor cellEditor = new DefaultCellEditor(checkBox);

        /*
         * Propagate the new selection once editing stops.
         */
        cellEditor.addCellEditorListener(new CellEditorListener() {
            @Override
            public void editingStopped(ChangeEvent synchronousEvent) {
                // The edited row is found through the table's current selection; -1 means nothing
                // is selected, and nothing is changed.
                final int selRow = treeTable.getSelectedRow();
                if (selRow != -1) {
                    final SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(selRow)
                            .getLastPathComponent();
                    // A null isSelected() marks a node without a check state, which is left
                    // untouched.
                    if (node.isSelected() != null) {
                        propagateSelectionToDescendents(node);
                        if (node.isSelected()) {
                            ensureAncestorsSelected(node);
                        } else {
                            unselectUnneededAncestors(node);
                        }
                    }
                }
            }

            @Override
            public void editingCanceled(ChangeEvent e) {
            }
        });
        return cellEditor;
    }

    /**
     * Depth-first: column 1 is written for every descendant, whatever its current state.
     */
    private void propagateSelectionToDescendents(final SeqVarAnnotationNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            final SeqVarAnnotationNode child = node.getChildAt(i);
            child.setValueAt(node.isSelected(), 1);
            propagateSelectionToDescendents(child);
        }
    }

    /**
     * Null-state ancestors are skipped, but the walk continues above them up to the root.
     */
    private void ensureAncestorsSelected(final SeqVarAnnotationNode node) {
        for (SeqVarAnnotationNode parent = node.getParent(); parent != null;
             parent = parent.getParent()) {
            if (parent.isSelected() != null) {
                parent.setValueAt(Boolean.TRUE, 1);
            }
        }
    }

    /**
     * Clears the parent only when none of its children is checked, then repeats one level up.
     * Unchecking the last checked leaf under A, where A is B's only checked child, clears A and
     * then B.
     */
    private void unselectUnneededAncestors(final SeqVarAnnotationNode node) {
        SeqVarAnnotationNode parent = node.getParent();
        if (parent != null) {
            boolean isAnyChildSelected = false;
            for (int i = 0; i < parent.getChildCount(); i++) {
                final SeqVarAnnotationNode sibling = parent.getChildAt(i);
                if (sibling.isSelected() != null && sibling.isSelected()) {
                    isAnyChildSelected = true;
                    break;
                }
            }
            if (!isAnyChildSelected) {
                if (parent.isSelected() != null) {
                    parent.setValueAt(Boolean.FALSE, 1);
                }
                unselectUnneededAncestors(parent);
            }
        }
    }
}
