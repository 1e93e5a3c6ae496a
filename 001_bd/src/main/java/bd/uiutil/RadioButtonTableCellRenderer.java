package bd.uiutil;

import java.awt.Component;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a Boolean cell as a radio button, selected for true; the button is enabled only when
 * choosing is allowed.
 */
public class RadioButtonTableCellRenderer extends JRadioButton implements TableCellRenderer {

    public RadioButtonTableCellRenderer(boolean enabled) {
        setHorizontalAlignment(SwingConstants.CENTER);
        setEnabled(enabled);
    }

    /**
     * The renderer is shared by every cell it draws, so this changes all of them at once.
     */
    public void updateRadioButtonEnabledStatus(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Null and non-Boolean values render unselected.
        setSelected(Boolean.TRUE.equals(value));
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
