/*
 * JTable that refuses a value in model column 0 when another row already holds the same text
 * ignoring case, skips writes that would not change a cell, and wraps each cell editor. The
 * wrapper makes text-field editors grab focus, select their text and commit when focus leaves; it
 * lets mouse clicks start editing only on columns after the first. Wrappers are cached per base
 * editor in a WeakHashMap, so one wrapper, and one focus listener, is kept for each editor
 * instance.
 */
package bd.nexus.admin;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * Used for placing nominal restrictions on editing cells for a particular table.
 */
public class GuardedEditableTable extends JTable {

    /**
     * One wrapper per base editor, with weakly held keys, so a wrapper's one-time focus listener
     * setup is not repeated.
     */
    private Map<TableCellEditor, CustomCellEditior> wrapperCellEditors = new WeakHashMap<>();

    public GuardedEditableTable(TableModel model) {
        super(model);
        // This JTable client property makes the table stop editing when it loses focus.
        this.putClientProperty("terminateEditingOnFocusLost", Boolean.TRUE);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean eq(Object x, Object y) {
        if (x == null) {
            return y == null;
        }
        return x.equals(y);
    }

    @Override
    public void setValueAt(Object aValue, int row, int column) {
        Object old = getValueAt(row, column);

        // Special case for guarding against the user entering a classification that already exists
        if(convertColumnIndexToModel(column) == 0)
        {
            // Compares against every other row in the same view column; a match returns and drops
            // the edit silently, e.g. entering "spike" where another row holds "Spike".
            for (int i = 0; i < GuardedEditableTable.this.getRowCount(); i++) {
                if(row != i)
                {
                    if(aValue.toString().equalsIgnoreCase(GuardedEditableTable.this.getValueAt(i, column).toString())) return;
                }
            }
        }

        // An unchanged value is not written, so the model gets no setValueAt call and fires no
        // update.
        if (!eq(old, aValue)) {
            super.setValueAt(aValue, row, column);
        }
    }

    @Override
    public TableCellEditor getCellEditor(int r, int c) {
        final TableCellEditor base = super.getCellEditor(r, c);
        CustomCellEditior wrapper = wrapperCellEditors.get(base);
        if (wrapper == null) {
            wrapper = new CustomCellEditior(base);
            wrapperCellEditors.put(base, wrapper);
        }
        return wrapper;
    }

    private class CustomCellEditior implements TableCellEditor {

        final TableCellEditor base;
        private boolean focusListenerAdded = false;

        private CustomCellEditior(TableCellEditor baseEditor) {
            base = baseEditor;
        }

        @Override
        public Component getTableCellEditorComponent(JTable jTable, Object o, boolean b, int row, int column) {
            final Component baseComp = base.getTableCellEditorComponent(jTable, o, b, row, column);
            if (baseComp instanceof JTextField) {
                // The base editor hands back the same component each time, so the focus listener
                // is attached only on the first call.
                if (!focusListenerAdded) { //one time only
                    baseComp.addFocusListener(new FocusAdapter() {
                        @Override
                        public void focusLost(FocusEvent e) {
                            stopCellEditing();
                        }
                    });
                    focusListenerAdded = true;
                }
                // Deferred so focus and select-all happen after JTable has placed the editor
                // component.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        baseComp.requestFocus();
                        ((JTextField)baseComp).selectAll();
                    }
                });
            }
            return baseComp;
        }

        @Override
        public Object getCellEditorValue() {
            return base.getCellEditorValue();
        }

        @Override
        public boolean isCellEditable(EventObject eventObject) {
            // Don't know what to do with non-mouse events??
            if(eventObject == null) {
                // A null event, as from a programmatic editCellAt call, is always allowed.
                return true;
            }
            else if (eventObject instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) eventObject;
                final int col = columnAtPoint(me.getPoint());
                final int row = rowAtPoint(me.getPoint());
                if (row < 0 || col < 0) {
                    return false;
                }

                // Mouse edits need a real cell, a model column after the first and the model's
                // consent; the base editor's own rules, such as click count, are not consulted, so
                // column 0 can only be edited programmatically.
                return convertColumnIndexToModel(col) > 0 && getModel().isCellEditable(convertRowIndexToModel(row), convertColumnIndexToModel(col));
            }
            // Keyboard and any other events never start editing.
            return false;
        }

        @Override
        public boolean shouldSelectCell(EventObject eventObject) {
            return base.shouldSelectCell(eventObject);
        }

        @Override
        public boolean stopCellEditing() {
            return base.stopCellEditing();
        }

        @Override
        public void cancelCellEditing() {
            base.cancelCellEditing();
        }

        @Override
        public void addCellEditorListener(CellEditorListener cellEditorListener) {
            base.addCellEditorListener(cellEditorListener);
        }

        @Override
        public void removeCellEditorListener(CellEditorListener cellEditorListener) {
            base.removeCellEditorListener(cellEditorListener);
        }
    }
}
