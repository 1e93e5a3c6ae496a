package bd.nexus.view.cn.drilldown.tracks;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.StringProperty;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Coordinates actions between the region edit dialog and {@link KBRegionTrack}.
 * Each method is a noop, so desired functionality must be added in the relevant
 * subclasses, e.g. {@link KbCnAohEditDialogCoordinator}.
 */
class KbEditDialogCoordinator {

    /**
     * Fired when the edit dialog is opened.
     *
     * @param regionIndex Index into the track's region list of the region being edited.
     */
    void dialogOpened(int regionIndex) {}

    /**
     * Receives the dialog's region properties so that a subclass can keep its own copy in sync
     * with them.
     */
    void bindToDtoRegion(StringProperty regionChrProperty,
                         IntegerProperty regionStartProperty, IntegerProperty regionEndProperty) {}

    /**
     * Fired when the edit dialog closes. Subclasses undo here what they set up in dialogOpened.
     */
    void dialogClosed() {}

    /**
     * Mouse events forwarded from the track. They are ignored unless a subclass overrides them.
     */
    void mousePressed(ContinuousMouseEvent e) {}
    void mouseReleased(ContinuousMouseEvent e) {}

    void mouseMoved(ContinuousMouseEvent e) {}
    void mouseDragged(ContinuousMouseEvent e) {}
}
