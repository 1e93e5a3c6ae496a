package bd.uiutil;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Edits a table cell with a combo box, starting from the cell's current value and ending the
 * edit as soon as an item is picked.
 */
public class ComboBoxCellEditor extends DefaultCellEditor {

    public ComboBoxCellEditor(JComboBox<?> comboBox) {
        super(comboBox);
        // One click on the cell starts editing.
        setClickCountToStart(1);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        JComboBox<?> combo = (JComboBox<?>) super.getTableCellEditorComponent(table, value, isSelected, row, column);
        // One combo box serves every row, so it is set to this cell's value each time editing
        // starts.
        combo.setSelectedItem(value);
        return combo;
    }
}
