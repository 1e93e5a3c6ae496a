/*
 * A table cell editor that wraps another editor. It only recolours the editing component to the
 * table's selection colours and passes every other call through, so stopping, cancelling, the
 * edited value and listener registration all behave exactly as the wrapped editor's do.
 */
package bd.nexus.view.cn.preftree;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

/**
 * Wraps a cell editor so that the editing component gets the table's selection colours, as the
 * row being edited is the selected one.
 */
public class SelectedBackgroundCellEditor implements TableCellEditor {

    private final TableCellEditor editor;

    public SelectedBackgroundCellEditor(TableCellEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        Component component = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
        // The colours are set whatever isSelected says and override any colours the wrapped editor
        // chose. This is done on every call because the component may be reused between edits.
        component.setBackground(table.getSelectionBackground());
        component.setForeground(table.getSelectionForeground());
        return component;
    }

    /**
     * The remaining methods forward straight to the wrapped editor, so the table's listeners see
     * its events and its value.
     */
    @Override
    public Object getCellEditorValue() {
        return editor.getCellEditorValue();
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        return editor.isCellEditable(e);
    }

    @Override
    public boolean shouldSelectCell(EventObject e) {
        return editor.shouldSelectCell(e);
    }

    @Override
    public boolean stopCellEditing() {
        return editor.stopCellEditing();
    }

    @Override
    public void cancelCellEditing() {
        editor.cancelCellEditing();
    }

    @Override
    public void addCellEditorListener(CellEditorListener l) {
        editor.addCellEditorListener(l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        editor.removeCellEditorListener(l);
    }
}
