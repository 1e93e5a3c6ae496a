/*
 * A table cell renderer for cells that can be null. Null cells are drawn by a private default
 * renderer as blank text, and all other cells go unchanged to the wrapped renderer, which
 * therefore never sees null.
 */
package bd.nexus.view.cn.preftree;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Hands non-null cells to the wrapped renderer and shows null cells (group rows) as empty cells.
 */
public class NullableValueCellRenderer implements TableCellRenderer {

    private final TableCellRenderer nonNullRenderer;
    private final DefaultTableCellRenderer nullRenderer = new DefaultTableCellRenderer();

    public NullableValueCellRenderer(TableCellRenderer nonNullRenderer) {
        this.nonNullRenderer = nonNullRenderer;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value == null) {
            // An empty string is passed instead of null, so the cell still gets the default
            // selection colours and focus border but shows no text.
            return nullRenderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        }
        return nonNullRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
