/*
 * Gives a JXTreeTable a radio-button column in which only one transcript row is checked at a time.
 * buildEditor keeps the table and adds a listener. Each time editing stops, the listener sets the
 * selected row's node to TRUE in column 2. If that node is a transcript row, it then sets FALSE on
 * every other row whose transcript flag is non-null. The editor stops editing on every item
 * change, so a click commits at once.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXTreeTable;

/**
 * A radio button editor for the SeqVar transcript details.
 */
public class SeqVarTranscriptDetailsRadioButtonEditor {
    /**
     * Set by buildEditor and read later by the listener and ensureNoneOtherSelected, so
     * buildEditor must run before any edit.
     */
    private JXTreeTable treeTable;

    TableCellEditor buildEditor(JXTreeTable jxTreeTable) {
        treeTable = jxTreeTable;
        RadioButtonEditor cellEditor = new RadioButtonEditor();
        cellEditor.addCellEditorListener(new CellEditorListener() {
            @Override
            public void editingStopped(ChangeEvent e) {
                int selRow = treeTable.getSelectedRow();
                if (selRow != -1) { // sometimes a selected row is -1 when editing is stopped
                    SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(selRow).getLastPathComponent();
                    node.setValueAt(Boolean.TRUE, 2); // Always true, even if it's already true
                    // The flag is a nullable Boolean; checking for null first avoids an unboxing
                    // exception.
                    if (node.getIsTranscriptValShowing() != null && node.getIsTranscriptValShowing()) {
                        ensureNoneOtherSelected(node);
                    }
                }

            }

            @Override
            public void editingCanceled(ChangeEvent e) {
            }
        });
        return cellEditor;
    }

    private void ensureNoneOtherSelected(SeqVarAnnotationNode selectedNode) {
        // getRowCount covers only rows currently shown, so children of collapsed nodes are not
        // cleared here.
        for (int i = 0; i < treeTable.getRowCount(); i++) {
            SeqVarAnnotationNode node = (SeqVarAnnotationNode) treeTable.getPathForRow(i).getLastPathComponent();
            // Rows with a null flag are not transcript rows and are left alone.
            if (node.getIsTranscriptValShowing() != null && node != selectedNode) {
                node.setValueAt(Boolean.FALSE, 2);
            }
        }
    }

    private static class RadioButtonEditor extends AbstractCellEditor
            implements TableCellEditor, ItemListener {
        private JRadioButton button;

        public RadioButtonEditor() {
            super();
            button = new JRadioButton();
            button.setHorizontalAlignment(JRadioButton.CENTER);
            button.addItemListener(this);
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row,
                                                     int column) {
            return button;
        }

        public Object getCellEditorValue() {
            // Returns the button's current state, autoboxed to Boolean.
            return button.isSelected();
        }

        public void itemStateChanged(ItemEvent e) {
            // Fires for both SELECTED and DESELECTED events, so either one ends editing.
            super.fireEditingStopped();
        }
    }
}
