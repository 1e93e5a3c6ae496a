package bd.nexus.view.track;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ZoomTool;

/**
 * The widget associated with a track on a TraxPanel.
 * It manages the "open" vs "closed" states, and presents the appropriate user interface.
 */
public interface TrackView {

    /**
     * Refresh this Trax panel, redrawing it on its graphics context.
     */
    void refresh();

    /**
     * The Trax this view belongs to, whose row height, gap and scroll values drive layout.
     */
    Trax getTrax();

    boolean hasTopPivot();

    void setHasTopPivot(boolean hasTopPivot);

    boolean isLegacyToolEnabled();

    void setLegacyToolEnabled(boolean legacyToolEnabled);

    SelectionTool getLegacySelectionTool();

    ZoomTool getLegacyZoomTool();

    void addTrackViewListener(TrackViewListener listener);

    void setZoomAction(Action action);

    void setSelectionAction(Action action);

    String getToolTipText();

    void setToolTipText(String toolTipText);

    void onClickLabel(MouseEvent e);

    /**
     * Delegates to this track's label button; returns true if the click landed on it.
     */
    boolean clickTrackLabelButton(double mouseX, double mouseY, Component popupParent);

    /**
     * The label painter compares this estimate against the label width to decide whether the
     * button needs its own line.
     */
    double estimateTrackLabelButtonRightX(double buttonLeftX);

    void drawTrackLabelButton(Graphics2D g, double buttonLeftX, double buttonLowerY);

    boolean isVisible();

    void setVisible(boolean b);

    boolean isTrackAvailableToShow();

    Cursor getCursor();
    
    /** the y position in world coordinates */
    double getWorldY();

    /**
     * Local y offset within the parent, set by the parent's layout pass.
     */
    double getY();

    boolean getAllowsPan();

    void setAllowsPan(boolean allowsPan);

    /**
     * Called by a parent group on each update before the child lays itself out.
     */
    void setY(double startY);

    TrackView getParent();

    void setParent(TrackView parent);

    void showPopupMenu(JPopupMenu popupMenu, int x, int y);

    void mouseEntered(MouseEvent e);

    void mouseExited(MouseEvent e);

    /**
     * Forwards mouse wheel events to the underlying view.
     * @param e a mouse wheel event.
     */
    void mouseWheel(MouseWheelEvent e);

    void mouseMoved(MouseEvent e);

    void mouseDragged(MouseEvent e);

    void mousePressed(MouseEvent e);

    void mouseReleased(MouseEvent e);

    /**
     * Select the pan tool to manipulate the parent view.
     */
    void selectPanTool();

    /**
     * Select the zoom tool to manipulate the parent view.
     */
    void selectZoomTool();

    void selectSelectionTool();

    String getTrackID();

    String getTrackLabel();

    void setTrackLabel(String trackLabel);

    /**
     * In the parent's coordinate space; a group's height here includes the open/close animation.
     */
    Rectangle2D getTrackBounds();

    void paint(Graphics2D g);

    void update();
    
    /**
     * Returns the most specific TrackView at position (x, y) (in local coordinates)
     *
     * @param x the x position, in local coordinates
     * @param y the y position, in local coordinates
     * @return the most specific TrackView at this point
     */
    TrackView pick(double x, double y);

    /**
     * Open a TrackView, by animating the openAlpha value between 0 and 1,
     * using the parent views update() method to animate each frame.
     */
    void open();

    /**
     * Close a TrackView, by animating the openAlpha value between 1 and 0,
     * using the parent views update() method to animate each frame.
     */
    void close();

    boolean isOpen();

    /**
     * Only views that can open get the disclosure arrow in the group painter.
     */
    boolean canOpen();

    void setCanOpen(boolean open);

    boolean isResizable();

    void setResizable(boolean resizable);

    boolean canResize();

    /**
     * Turns scaling to fit on or off.
     */
    void setScaleToFit(boolean scaleToFit);

    double getOpenAlpha();


    /**
     * Visits each child of this TrackView (including itself when applicable)
     * with the accumulator function f, starting from the value acc.
     *
     * @param acc the initial accumulated value
     * @param f the accumulator function
     * @return the accumulated value
     */
    <T> T accumulate(T acc, TrackViewAccumulator<T> f);

    void convertPointToScreen(Point pt);

    /**
     * Sets the track state information.
     * @param trackState the current state of the track.
     */
    void setTrackState(TrackState trackState);

    /**
     * Sets the track label button(s) for this track.
     * @param trackLabelButton the button(s) (combined if more than one).
     */
    void setTrackLabelButton(TrackLabelButton trackLabelButton);

    /**
     * The state most recently recorded for this track.
     */
    TrackState getTrackState();
    
    /**
     * Sets the minimum height of this track.
     * @param height the minimum height.
     */
    void setMinimumHeight(int height);
}
