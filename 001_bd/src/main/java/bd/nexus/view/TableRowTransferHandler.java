/*
 * Moves one row of a JTable by drag and drop within the same table. The constructor sets
 * insert-row drop mode and registers the handler; a drag captures the selected row's model index
 * in a private flavor, and a drop turns the drop row into a model index and passes both indices to
 * the subclass's reorder, which performs the move. Drops from other components, non-drop transfers
 * and other data are refused.
 */
package bd.nexus.view;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.TableModel;

/**
 * Moves a table's rows by drag and drop. The handler installs itself on the table; a drop hands
 * the dragged row and the drop slot (the row before which it was dropped, in model indices) to
 * {@link #reorder}.
 */
public abstract class TableRowTransferHandler extends TransferHandler {

    /**
     * Carries the row index as an Integer; only this handler offers or accepts it.
     */
    private static final DataFlavor ROW_FLAVOR = new DataFlavor(Integer.class, "Table row index");

    private final JTable table;

    public TableRowTransferHandler(JTable table) {
        this.table = table;
        // With INSERT_ROWS the drop location is a gap between rows, so its row can equal the row
        // count.
        table.setDropMode(DropMode.INSERT_ROWS);
        table.setTransferHandler(this);
    }

    public abstract void reorder(TableModel model, int fromIndex, int toIndex);

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Captured once at drag start in model indices, so later view sorting does not change
        // which row moves.
        final Integer row = table.convertRowIndexToModel(table.getSelectedRow());
        return new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{ROW_FLAVOR};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return ROW_FLAVOR.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return row;
            }
        };
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only moves are offered, never copies.
        return MOVE;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Comparing the component rejects drops onto any other table that shares this handler
        // type.
        return support.getComponent() == table && support.isDrop() && support.isDataFlavorSupported(ROW_FLAVOR);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        int dropRow = ((JTable.DropLocation) support.getDropLocation()).getRow();
        // A drop below the last view row appends: with 5 rows, getRow is 5 and toIndex becomes the
        // model's row count 5; other rows are converted from view to model.
        int toIndex = dropRow < table.getRowCount() ? table.convertRowIndexToModel(dropRow) : table.getModel().getRowCount();
        try {
            int fromIndex = (Integer) support.getTransferable().getTransferData(ROW_FLAVOR);
            // toIndex is the slot before the dragged row is removed, so reorder must allow for the
            // shift when fromIndex is smaller.
            reorder(table.getModel(), fromIndex, toIndex);
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            // Data that cannot be read reports a failed drop instead of throwing.
            return false;
        }
    }
}
