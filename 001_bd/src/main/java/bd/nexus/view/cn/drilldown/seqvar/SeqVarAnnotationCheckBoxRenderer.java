package bd.nexus.view.cn.drilldown.seqvar;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the selection column of the annotation popups: a check box for nodes that can be
 * chosen, enabled only when the choice can be committed, and an empty cell for nodes without a
 * check box (a null value).
 */
class SeqVarAnnotationCheckBoxRenderer implements TableCellRenderer {
    /**
     * One check box is shared by every cell. Each call must set every property that varies by row.
     */
    private final JCheckBox checkBox = new JCheckBox();
    private final DefaultTableCellRenderer empty = new DefaultTableCellRenderer();

    SeqVarAnnotationCheckBoxRenderer(boolean enableCommit) {
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Disabling the box greys it but still shows its state.
        checkBox.setEnabled(enableCommit);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null) {
            // An empty string still gets the selection and focus colours, so a selected row stays
            // highlighted across this cell.
            return empty.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        }
        // Any non-null value must be a Boolean, or the cast throws.
        checkBox.setSelected((Boolean) value);
        // The background is reset on each call because the shared component keeps the last row's
        // colour.
        checkBox.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return checkBox;
    }
}
