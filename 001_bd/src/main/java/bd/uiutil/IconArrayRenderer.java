/*
 * Renders table cells as one shared panel holding a horizontal row of icon labels, whatever the
 * cell value.
 */
package bd.uiutil;

import java.awt.Component;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class IconArrayRenderer extends DefaultTableCellRenderer {

    JPanel component = new JPanel();
    boolean resized;

    public IconArrayRenderer(List<Icon> icons) {
        component.setLayout(new BoxLayout(component, BoxLayout.X_AXIS));
        for(Icon icon : icons) {
            component.add(new JLabel(icon));
        }
    }

    public void columnsChanged() {
        resized = false;
    }

    @Override public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int col) {
        // On the first render after construction or after columnsChanged, the column's maximum
        // width is capped at the panel's minimum width. The flag keeps this from being redone for
        // every cell.
        if ( ! resized) {
            table.getColumnModel().getColumn(col).setMaxWidth(component.getMinimumSize().width);
            resized = true;
        }
        return component;
    }
}
