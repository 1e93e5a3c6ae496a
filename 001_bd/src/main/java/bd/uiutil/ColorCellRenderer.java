package bd.uiutil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a {@link Color} cell as a swatch filling the cell, inset by the given border width
 * around it.
 */
public class ColorCellRenderer extends JLabel implements TableCellRenderer {

    private final int inset;

    public ColorCellRenderer(int inset) {
        this.inset = inset;
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell value must be a Color; the label's background is the swatch.
        setBackground((Color) value);
        // The frame takes the row's selection colour, so selection shows around the swatch; an
        // inset of 0 leaves no frame.
        Color frame = isSelected ? table.getSelectionBackground() : table.getBackground();
        setBorder(BorderFactory.createMatteBorder(inset, inset, inset, inset, frame));
        return this;
    }
}
