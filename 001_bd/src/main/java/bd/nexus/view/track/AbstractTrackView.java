/*
 * Base for a track drawn on the shared Trax canvas, holding per-track state such as label,
 * tooltip, cursor, visibility, tool flags and a vertical position relative to an optional parent.
 * Opening and closing run through an AnimationState: open() and close() start one, or jump
 * straight to the final values while trax is printing, and each later update() call moves
 * openAlpha toward 0 or 1 until the animation ends and open takes its direction. Changes that
 * affect drawing go through markDirty, which flags the shared Trax and notifies registered
 * TrackViewListeners. Mouse handlers and several setters are empty defaults.
 */
package bd.nexus.view.track;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ZoomTool;

abstract class AbstractTrackView implements TrackView {
    /**
     * Owning canvas model, which supplies the canvas, scroll offset, print flag and the dirty and
     * tooltip switches this view uses.
     */
    final Trax trax;

    /** The cursor to show when the mouse is inside the bounds of this track's content.
     * Default is null, which indicates that one should be inherited from another track. */
    private Cursor cursor;


    /** Actions invoked when the pan and zoom tools are selected. */
    private Action panAction, zoomAction;

    /**
     * Run by selectSelectionTool when set; left null, that selector only clears allowsPan.
     */
    Action selectionAction;
    boolean legacyToolEnabled;

    private boolean hasTopPivot;

    /** Whether panning is allowed, set when the pan tool is selected without a pan action. */
    boolean allowsPan = false;

    /** A button connected to a submenu to show when the label is clicked on. */
    TrackLabelButton trackLabelButton = null;

    /** Scaling to fit is the default behavior. */
    boolean scaleToFit = true;

    /**
     * Created on the first addTrackViewListener; while null, fireChange and fireRefresh do
     * nothing.
     */
    private List<TrackViewListener> listeners;
    boolean canOpen;
    private boolean resizable;
    /** Degree of openness, from 0.0 (closed) to 1.0 (open). */
    double openAlpha = 0.0;
    /** World vertical position, unless parent is set, in which case relative to the parent. */
    private double y;
    /**
     * When set, y is an offset from this parent's world position rather than an absolute one.
     */
    private TrackView parent;

    private String label;
    private String tooltip;

    /** Whether the track is open. */
    boolean open;

    /** An object describing the current lerp, if there is one. */
    private AnimationState animState;

    boolean visible = true;

    /**
     * Flags the whole Trax and notifies listeners together; each visual setter and each update()
     * step of a running animation ends here.
     */
    void markDirty() {
        trax.markDirty();
        fireChange();
    }

    AbstractTrackView(Trax trax) {
        this.trax = trax;
        open = false;
        animState = null;
    }

    @Override
    public void setTrackState(TrackState state) {
        // Only the open flag of the state is applied; its visible and height values are not read
        // here.
        if (state.open) {
            open();
        } else {
            close();
        }
    }

    boolean getIntendedOpen() {
        // During a close animation open stays true until update() finishes it, so the animation's
        // direction is the one reported.
        return animState != null ? animState.isOpening : open;
    }

    @Override
    public TrackState getTrackState() {
        // Uses the intended open flag, so a state taken mid-animation records where the track is
        // heading.
        return new TrackState(getIntendedOpen(), visible, getHeight());
    }


    // Not implemented.
    protected void setHeight(int h) {
    }

    // Not implemented.
    @Override
    public void setMinimumHeight(int h) {
    }

    @Override
    public void refresh() {
        fireRefresh();
    }

    @Override
    public void convertPointToScreen(Point pt) {
        // Local y becomes canvas y by adding world Y and removing scroll: local 5, world Y 100 and
        // scrollY 40 give 65.
        pt.y += getWorldY() - trax.scrollY;
        // horizontal offset of the track content area
        pt.x += Trax.trackOffset;
        SwingUtilities.convertPointToScreen(pt, trax.canvas);
    }

    @Override
    public boolean hasTopPivot() {
        return hasTopPivot;
    }

    @Override
    public void setHasTopPivot(boolean value) {
        hasTopPivot = value;
    }

    @Override
    public SelectionTool getLegacySelectionTool() {
        return null;
    }

    @Override
    public ZoomTool getLegacyZoomTool() {
        return null;
    }

    @Override
    public boolean isLegacyToolEnabled() {
        return legacyToolEnabled;
    }

    @Override
    public void setLegacyToolEnabled(boolean value) {
        legacyToolEnabled = value;
    }

    @Override
    public void selectPanTool() {
        if (panAction != null) {
            // Actions are called with a null event, so they must not read it.
            panAction.actionPerformed(null);
        } else {
            // With no pan action, panning is signalled through allowsPan, which the other two tool
            // selectors clear again.
            allowsPan = true;
        }
    }

    @Override
    public void selectSelectionTool() {
        allowsPan = false;
        if (selectionAction != null) {
            selectionAction.actionPerformed(null);
        }
    }

    @Override
    public void selectZoomTool() {
        allowsPan = false;
        if (zoomAction != null) {
            zoomAction.actionPerformed(null);
        }
    }

    public void setPanAction(Action act) {
        panAction = act;
    }

    @Override
    public void setZoomAction(Action act) {
        zoomAction = act;
    }

    @Override
    public void setSelectionAction(Action act) {
        selectionAction = act;
    }

    @Override
    public Trax getTrax() {
        return trax;
    }

    @Override
    public void showPopupMenu(JPopupMenu menu, int x, int y) {
        // We need to turn off tooltips while the menu is up or we end up leaving
        // wrong tooltips hanging around on our model.
        menu.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
                trax.enableToolTips();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
                trax.enableToolTips();
            }
        });
        // Tooltips go off before the menu shows; the listener above turns them back on when it
        // hides or is cancelled.
        trax.disableToolTips();
        // x and y are offsets from the canvas's last recorded mouse position, not absolute canvas
        // coordinates.
        menu.show(trax.canvas, trax.canvas.mouseX + x, trax.canvas.mouseY + y);
    }

    @Override
    public <T> T accumulate(T acc, TrackViewAccumulator<T> f) {
        // A single track is a leaf, so the fold applies f once to this view.
        return f.apply(acc, this);
    }

    @Override
    public void addTrackViewListener(TrackViewListener l) {
        if (listeners == null) {
            listeners = new LinkedList<>();
        }

        listeners.add(l);
    }

    private void fireChange() {
        if (listeners != null) {
            for (TrackViewListener l : listeners) {
                l.trackViewChanged(this);
            }
        }
    }

    private void fireRefresh() {
        if (listeners != null) {
            for (TrackViewListener l : listeners) {
                l.refresh();
            }
        }
    }


    @Override
    public boolean getAllowsPan() {
        return allowsPan;
    }

    @Override
    public void setAllowsPan(boolean value) {
        allowsPan = value;
    }

    @Override
    public void setScaleToFit(boolean value) {
        scaleToFit = value;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    @Override
    public void onClickLabel(MouseEvent e) {
    }

    @Override
    public boolean clickTrackLabelButton(double mouseX, double mouseY, Component popupParent) {
        // Clicks reach the button only while the track is open; when closed or without a button
        // this returns false without calling it.
        return isOpen() && (trackLabelButton != null) && trackLabelButton.click(mouseX, mouseY, popupParent);
    }

    @Override
    public double estimateTrackLabelButtonRightX(double buttonLeftX) {
        // With no button this returns 0.0.
        return trackLabelButton != null ? trackLabelButton.estimateButtonRightX(buttonLeftX) : 0.0;
    }

    @Override
    public void drawTrackLabelButton(Graphics2D g, double buttonLeftX, double buttonLowerY) {
        // While printing, only buttons that report themselves printable are drawn.
        if (isOpen() && trackLabelButton != null && (!trax.inPrint || trackLabelButton.isPrintable())) {
            trackLabelButton.draw(g, buttonLeftX, buttonLowerY);
        }
    }

    @Override
    public void setTrackLabelButton(TrackLabelButton button) {
        trackLabelButton = button;
    }

    @Override
    public String getToolTipText() {
        return tooltip;
    }

    @Override
    public void setToolTipText(String text) {
        final String oldValue = tooltip;
        tooltip = text;

        // Mark dirty only when the tool tip actually changes.
        if (text == null) {
            // Clearing an already null tooltip does nothing; clearing a non-null one marks dirty,
            // as does any change to different text.
            if (oldValue != null) {
                markDirty();
            }
        } else if (!text.equals(oldValue)) {
            markDirty();
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean value) {
        if (visible != value) {
            this.visible = value;
            markDirty();
        }
    }

    @Override
    public boolean isTrackAvailableToShow() {
        return true;
    }

    @Override
    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor value) {
        // Compared by reference, so an equal but distinct Cursor object still marks dirty.
        if (cursor != value) {
            cursor = value;
            markDirty();
        }
    }

    @Override
    public boolean isResizable() {
        return resizable;
    }

    @Override
    public boolean canResize() {
        return resizable;
    }

    @Override
    public void setResizable(boolean value) {
        resizable = value;
    }

    @Override
    public double getOpenAlpha() {
        return openAlpha;
    }

    @Override
    public double getWorldY() {
        // World Y sums offsets up the parent chain: y 10 under a parent whose world Y is 50 gives
        // 60.
        return (parent == null) ? y : y + parent.getWorldY();
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    @Override
    public void mouseWheel(MouseWheelEvent e) {
    }

    /*methods to override*/
    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public boolean canOpen() {
        return canOpen;
    }

    @Override
    public void setCanOpen(boolean value) {
        canOpen = value;
    }

    @Override
    public TrackView getParent() {
        return parent;
    }

    @Override
    public void setParent(TrackView tv) {
        parent = tv;
    }

    protected int getHeight() {
        // Height comes from the track bounds, cut down to an int.
        return (int) getTrackBounds().getHeight();
    }

    @Override
    public void open() {
        // No effect if already open or opening; called during a close animation it starts a new
        // opening, so openAlpha begins again from 0.
        if (getIntendedOpen()) return;
        // While printing, the track is set fully open at once and any animation is dropped.
        if (trax.inPrint) {
            open = true;
            openAlpha = 1;
            animState = null;
        } else {
            open = true;
            // open is true at once, while openAlpha climbs over the following update() calls.
            animState = AnimationState.startNow(true);
        }
        markDirty();
    }

    @Override
    public void close() {
        // Checks open rather than the intended state, and open stays true during a close
        // animation, so a second close mid-close restarts the fade from 1.
        if (!open) return;
        if (trax.inPrint) {
            open = false;
            openAlpha = 0;
        } else {
            // open is left true here; update() clears it when this animation finishes.
            animState = AnimationState.startNow(false);
        }
        markDirty();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public String getTrackLabel() {
        return label;
    }

    @Override
    public void setTrackLabel(String label) {
        this.label = label;
        markDirty();
    }

    @Override
    public String getTrackID() {
        // The ID is the label itself, so setTrackLabel changes it too.
        return label;
    }

    @Override
    public TrackView pick(double x, double y) {
        Rectangle2D trackBounds = getTrackBounds();
        // For example, a pointer at y 10 tests y 8, and one at y 1 tests 0.
        return trackBounds.contains(x, /* test slightly above the pointer, clamped at zero */
        Math.max(y - 2, 0)) ?
        this : null;
    }

    @Override
    public void update() {
        // Each call with an animation running reads the clock and marks dirty; with no animation
        // it does nothing.
        if (animState != null) {
            final long nowMillis = System.currentTimeMillis();
            if (!animState.isDone(nowMillis)) {
                openAlpha = animState.getAlpha(nowMillis);
            } else {
                // Last step commits the direction and snaps alpha to exactly 1.0 or 0.0, since the
                // sampled alpha may stop short of the end.
                open = animState.isOpening;
                openAlpha = open ? 1.0 : 0.0;
                animState = null;
            }
            markDirty();
        }
    }
}
