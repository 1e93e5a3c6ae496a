package bd.uiutil.dnd;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Drag and drop of the rows of a table whose model is {@link Reorderable}: a drop reorders the
 * model itself.
 */
public class TableRowTransferHandler extends bd.nexus.view.TableRowTransferHandler {

    public TableRowTransferHandler(JTable table) {
        super(table);
    }

    /**
     * The model must implement Reorderable, or this cast fails on the drop.
     */
    @Override
    public void reorder(TableModel model, int fromIndex, int toIndex) {
        ((Reorderable) model).reorder(fromIndex, toIndex);
    }
}
