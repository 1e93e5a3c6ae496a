/*
 * Handles mouse input on the sample list: a click in the left label column opens details for the
 * clicked sample, moving switches the cursor between the default arrow over labels and the zoom
 * cursor over data, and dragging forces a repaint. MouseEventForwarder redispatches each mouse
 * event it handles to another component.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.NewHomePanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import legacy.bd.nexus.ui.InsertionDeletionListDisplay;

class AggViewMouseListener extends MouseAdapter {
    private final NewHomePanel homePanel;
    private final InsertionDeletionListDisplay listDisplay;
    private final AggViewMasterPanel.ImmutableAggViewListModel<Sample> listModel;
    private final int leftLabelInset;
    private final Cursor zoomCursor;

    AggViewMouseListener(NewHomePanel homePanel,
                         InsertionDeletionListDisplay listDisplay,
                         AggViewMasterPanel.ImmutableAggViewListModel<Sample> listModel,
                         final int leftLabelInset,
                         final Cursor zoomCursor) {
        this.homePanel = homePanel;
        this.listDisplay = listDisplay;
        this.listModel = listModel;
        this.leftLabelInset = leftLabelInset;
        this.zoomCursor = zoomCursor;
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        // Only clicks inside the label column count; locationToIndex returns -1 for an empty list,
        // which the index check skips.
        if (e.getX() < leftLabelInset) {
            int index = listDisplay.list.locationToIndex(e.getPoint());
            if (index >= 0) {
                final Sample sample = listModel.getElementAt(index);
                homePanel.showSampleDetails(sample, null, null, true);
            }
        }
    }

    /**
     * Repainting each drag event keeps drawing in the cells current while a zoom drag is in
     * progress.
     */
    @Override
    public void mouseDragged(final MouseEvent e) {
        // Force the list to repaint while dragging.
        listModel.triggerRepaint();
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
        // At x exactly equal to the inset the default cursor is used, matching the click test that
        // treats that column as outside the labels; the cursor checks skip setCursor calls when
        // nothing would change.
        if (e.getX() > leftLabelInset) {
            if (listDisplay.list.getCursor() != zoomCursor) {
                listDisplay.list.setCursor(zoomCursor);
            }
        } else {
            if (listDisplay.list.getCursor() != Cursor.getDefaultCursor()) {
                listDisplay.list.setCursor(Cursor.getDefaultCursor());
            }
        }
    }

    /**
     * Each event is passed on as the same object, with its coordinates still in the list's space.
     */
    static class MouseEventForwarder extends MouseAdapter {
        private Component dest;

        public MouseEventForwarder(final Component destination) {
            dest = destination;
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseEntered(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseWheelMoved(final MouseWheelEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseDragged(final MouseEvent e) {
            dest.dispatchEvent(e);
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            dest.dispatchEvent(e);
        }
    }

}
