/*
 * Lets the user move a list item by dragging it onto another row. A drag gesture records the
 * pressed row in draggedIndex and starts a move drag. The list's own drop target then takes that
 * row out of the DefaultListModel and puts it back at the row under the drop point. When the drag
 * ends, draggedIndex is reset to -1 and, on a successful drop, every registered listener is
 * called.
 */
package bd.uiutil;

import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * A list whose items the user reorders by dragging them; its model must be a
 * {@link DefaultListModel}. Listeners hear of each finished drag.
 */
public class ReorderableJList<E> extends JList<E> {

    public interface DragActionListener {
        void dragActionPerformed(DragSourceDropEvent dsde);
    }

    private final List<DragActionListener> dragActionListeners = new ArrayList<>();
    private boolean dragEnabled;
    /**
     * Row where the current drag began, or -1 when none; dropAt reads it as the source row.
     */
    private int draggedIndex = -1;

    public ReorderableJList() {
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this::dragGestureRecognized);
        new DropTarget(this, DnDConstants.ACTION_MOVE, new DropTargetAdapter() {
            public void drop(DropTargetDropEvent dtde) {
                dropAt(dtde);
            }
        }, true);
    }

    public void addDragActionListener(DragActionListener listener) {
        dragActionListeners.add(listener);
    }

    @Override
    public void setDragEnabled(boolean enabled) {
        // The flag only decides whether dragGestureRecognized starts a drag; the row index is
        // still recorded when it is off.
        this.dragEnabled = enabled;
    }

    @Override
    public boolean getDragEnabled() {
        return dragEnabled;
    }

    private void dragGestureRecognized(DragGestureEvent dge) {
        // locationToIndex returns the nearest row, so a press below the last item picks the last
        // item; it is -1 only for an empty list.
        draggedIndex = locationToIndex(dge.getDragOrigin());
        if (!dragEnabled || draggedIndex < 0) {
            return;
        }
        // The payload is the item's string form; the reorder itself never reads it and works from
        // draggedIndex.
        dge.startDrag(DragSource.DefaultMoveDrop, new StringSelection(String.valueOf(getModel().getElementAt(draggedIndex))),
                new DragSourceAdapter() {
                    public void dragDropEnd(DragSourceDropEvent dsde) {
                        // Cleared whether or not the drop succeeded, so the next gesture starts
                        // fresh.
                        draggedIndex = -1;
                        if (dsde.getDropSuccess()) {
                            dragActionListeners.forEach(l -> l.dragActionPerformed(dsde));
                        }
                    }
                });
    }

    private void dropAt(DropTargetDropEvent dtde) {
        Point p = dtde.getLocation();
        int target = locationToIndex(p);
        if (draggedIndex < 0 || target < 0) {
            dtde.rejectDrop();
            return;
        }
        dtde.acceptDrop(DnDConstants.ACTION_MOVE);
        DefaultListModel<E> model = (DefaultListModel<E>) getModel();
        // Removing first shifts later rows up, so target indexes the list without the item: with A
        // B C D, dragging A (0) onto C (2) gives B C D, then B C A D.
        E item = model.remove(draggedIndex);
        model.add(target, item);
        setSelectedIndex(target);
        dtde.dropComplete(true);
    }
}
