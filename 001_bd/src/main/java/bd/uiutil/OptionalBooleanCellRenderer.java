/*
 * A table cell renderer for a nullable Boolean. A null cell is drawn blank by a default renderer.
 * Otherwise one shared, centred check box is configured for the cell and returned.
 */
package bd.uiutil;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Boolean cell as a check box, and a null value as an empty cell.
 */
public class OptionalBooleanCellRenderer implements TableCellRenderer {

    /**
     * One check box is reused for every cell, so every property it shows is set again on each
     * call.
     */
    private final JCheckBox checkBox = new JCheckBox();
    private final DefaultTableCellRenderer empty = new DefaultTableCellRenderer();

    public OptionalBooleanCellRenderer() {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null) {
            return empty.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        }
        // A value that is not null must be a Boolean, or this cast fails.
        checkBox.setSelected((Boolean) value);
        // The box is enabled only when the table says the cell is editable, so read-only cells
        // appear greyed.
        checkBox.setEnabled(table.isCellEditable(row, column));
        checkBox.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return checkBox;
    }
}
