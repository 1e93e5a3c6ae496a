/*
 * Moves a table row to a new position, then notifies listeners that the data changed.
 */
package bd.uiutil.dnd;

import javax.swing.table.DefaultTableModel;

public class DefaultReorderableTableModel extends DefaultTableModel implements Reorderable {

    public DefaultReorderableTableModel(String[] headers) {
        super(headers, 0);
    }

    @Override
    public void reorder(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            return;
        }
        boolean up = fromIndex > toIndex;
        Object fromObject = dataVector.remove(fromIndex);
        // Removing the row first shifts the later rows down one, so a downward move inserts at
        // toIndex-1; moving row 1 to 4 turns abcde into acdbe.
        dataVector.add(up ? toIndex : toIndex - 1, (java.util.Vector) fromObject);
        fireTableDataChanged();
    }
}
