/*
 * Shows a ViewerPanel as one track inside a Trax container. It paints the panel into trackBounds,
 * sends mouse events to either the panel or a vertical scrollbar, and lets the user drag the
 * track's bottom edge to resize it. update() creates the scrollbar the first time it runs.
 * Non-resizable tracks get an offset scrollbar that shifts content by scrollOffset, with visible
 * height capped by maxSize. Resizable tracks get a range scrollbar that is kept in step with the
 * view's global Y range. Zoom and selection tools are built on first use through createTools.
 * Track state save and restore carries the height and, for plot panels, the Y range and drawing
 * attributes.
 */
package bd.nexus.view.track;

import bd.nexus.view.cn.drilldown.AbstractTrack;
import bd.nexus.view.cn.drilldown.PlotViewerPanel;
import bd.nexus.view.cn.drilldown.VScrollbar;
import bd.nexus.view.cn.drilldown.tracks.SequenceTrack;
import bd.uiutil.UIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

public class ViewerPanelTrackView extends PreferenceControlledTrack
        implements ViewerPanel.RepaintListener, ViewerCoreTrackView {

    private ToolManager toolManager;

    private ZoomTool horizontalZoom;

    private SelectionTool selectionTool;

    ViewerPanel viewer;

    /**
     * Rebuilt on every update(): origin 0,0, width Trax.trackOffset plus the viewer width, height
     * between row height and open height. Mouse hit tests and paint clipping both read it.
     */
    private final Rectangle2D trackBounds = new Rectangle2D.Double();

    /**
     * True from a press within 2 pixels of the bottom edge of an open track until the release;
     * while set, drags change height instead of reaching the panel.
     */
    private boolean resizing;

    /**
     * Pixels the content is shifted up when painting, and added to event Y before events reach the
     * viewer, so clicks match the scrolled content.
     */
    private int scrollOffset;

    /**
     * Visible height cap for non-resizable tracks; release and state restore floor it at 40.
     */
    private int maxSize = 130;

    /**
     * Null until the first update(); getTarget, dispatch, mouseWheel and paint dereference it
     * without a check.
     */
    private VScrollbar sb = null;

    private int dragY;

    private int mouseY;

    /**
     * Target chosen at mouse press; drags and releases go to it, so a drag that starts on the
     * scrollbar stays on the scrollbar.
     */
    private Component pressed;

    private String trackID;

    private double viewHeight;

    private Border border;

    private Color alternateBackgrownd;

    /**
     * Set when a background of a different reference is given; paint clears it after forcing one
     * hard repaint.
     */
    private boolean backgrowndChanged;

    public ViewerPanelTrackView(Trax trax, final String label, String trackID,
                                ViewerPanel panel) {
        super(trax);
        viewer = panel;
        setTrackLabel(label);
        this.trackID = trackID;
        border = panel.getBorder();
        viewHeight = panel.getHeight();
        panel.setBackground(Color.white);
        // Repaint requests from the panel come back through repaint(), which only marks the Trax
        // dirty.
        panel.addWeakRepaintListener(this);
        // For plot panels, a change to either preferred Y bound stores preferences and resyncs the
        // range scrollbar.
        if (viewer instanceof PlotViewerPanel) {
            ChangeListener l = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    updatePrefLater();
                    updateViewRangeScrollbar();
                }
            };
            viewer.getPreferredYMax().addChangeListener(l);
            viewer.getPreferredYMin().addChangeListener(l);
            updateViewRangeScrollbar();
        }
    }

    /**
     * Only SequenceTrack panels can report themselves unavailable; any other panel always counts
     * as available.
     */
    public boolean isTrackAvailableToShow() {
        boolean isTrackAvailable = true;
        if (viewer instanceof SequenceTrack) {
            if (!((SequenceTrack) viewer).isAvailableToShow()) {
                isTrackAvailable = false;
            }
        }
        return isTrackAvailable;
    }

    /**
     * Compares by reference. The returned flag stays true until the next paint, so a second call
     * with the same color before a paint still returns true.
     */
    public boolean setAlternatingBackground(Color color) {
        if (alternateBackgrownd != color) {
            backgrowndChanged = true;
        }
        alternateBackgrownd = color;
        return backgrowndChanged;
    }

    public SelectionTool getLegacySelectionTool() {
        createTools();
        return selectionTool;
    }

    public ZoomTool getLegacyZoomTool() {
        createTools();
        return horizontalZoom;
    }

    /**
     * Guarded by toolManager, so only the first call builds anything. The tool manager listens to
     * the viewer's mouse events, and its painter becomes the top layer so tool overlays draw above
     * the plot.
     */
    void createTools() {
        if (toolManager == null) {
            toolManager = new ToolManager(viewer);
            horizontalZoom = new ZoomTool(viewer, true, false);
            horizontalZoom.setCentering(true, false);
            final Action horizontalZoomAction =
                    toolManager.addTool(horizontalZoom, "x", horizontalZoom.icon, horizontalZoom.icon);
            setZoomAction(horizontalZoomAction);
            horizontalZoom.enable();
            selectionTool = new SelectionTool(viewer);
            selectionAction = toolManager.addTool(selectionTool, "selection", selectionTool.icon, selectionTool.icon);
            viewer.addContinuousMouseListener(toolManager);
            viewer.setTopLayer(new SceneElement(new ViewElement[] {toolManager.painter()}));
            setZoomAction(horizontalZoomAction);
            setSelectionAction(selectionAction);
        }
    }

    /**
     * Has no effect until createTools has run; the same start..end interval bounds both zooming
     * and selection.
     */
    public void updateXBounds(int start, int end) {
        if (toolManager != null) {
            ContinuousIntervalModel b = new ContinuousIntervalModel(start, start, end, end);
            horizontalZoom.setXBounds(b);
            selectionTool.setBounds(b, null);
        }
    }

    /**
     * Each select method enables one tool, disables the others and sets allowsPan. Pan is the only
     * mode with both legacy tools off.
     */
    public void selectZoomTool() {
        createTools();
        horizontalZoom.enable();
        selectionTool.disable();
        allowsPan = false;
        super.selectZoomTool();
    }

    public void selectSelectionTool() {
        createTools();
        horizontalZoom.disable();
        selectionTool.enable();
        allowsPan = false;
        super.selectSelectionTool();
    }

    public void selectPanTool() {
        createTools();
        horizontalZoom.disable();
        selectionTool.disable();
        allowsPan = true;
        super.selectPanTool();
    }

    /**
     * Records the preferred Y range as min = y and max = y + height. For example, a rect at y -2
     * with height 4 saves -2 and 2. Without a bounding box, or for a non-plot panel, falls back to
     * the base state.
     */
    public TrackState getTrackState() {
        if (viewer instanceof PlotViewerPanel && viewer.elementsBoundingBox() != null) {
            Rectangle2D rect = viewer.preferredViewRectangle();
            PlotViewerPanel pv = (PlotViewerPanel) viewer;
            return new PlotTrackState(getIntendedOpen(),
                    visible, getHeight(), rect.getY(), rect.getY() + rect.getHeight(), pv.isLrMode(),
                    pv.getProbesVisible(), pv.getProbeColor(), pv.getSegmentsVisible(), pv.getSegmentColor(),
                    pv.getMovingAverageLineVisible(), pv.getMovingAverageLineColor(), pv.getMovingAverageWindowSize(),
                    pv.getMovingAverageLineWidth());
        }
        return super.getTrackState();
    }

    public String getTrackID() {
        return trackID;
    }

    /**
     * Scrolls content by pixels rather than changing the view. The bar's fractional position times
     * the preferred height gives the offset: dy 0.25 with preferred height 400 sets scrollOffset
     * 100. Repaint is requested only when the offset really changes.
     */
    VScrollbar createOffsetScrollbar() {
        return new VScrollbar() {
            {
                setResizable(false);
                hasTopPivot = true;
            }

            protected void onChange() {
                int y = (int) (getDy() * viewer.getPreferredSize().height);
                if (y != scrollOffset) {
                    scrollOffset = y;
                    markDirty();
                }
            }
        };
    }

    /**
     * Maps the view's global Y rect onto fractions of the preferred rect. Without a top pivot the
     * ends are sorted first: with a preferred y of -2, height 4 and a view from -1 to 1, the bar
     * gets position 0.25 and size 0.5. Does nothing before the scrollbar exists or while the panel
     * has no bounding box.
     */
    void updateViewRangeScrollbar() {
        if (sb == null) {
            return;
        }
        boolean topPivot = hasTopPivot();
        ViewerPanel targetPanel = viewer;
        SettableView view = targetPanel.getView();
        if (targetPanel.elementsBoundingBox() == null) {
            return;
        }
        Rectangle2D rect = targetPanel.preferredViewRectangle();
        Rectangle2D g = view.globalRect();
        if (topPivot) {
            sb.setRect(1 - g.getY() / rect.getHeight(), -g.getHeight() / rect.getHeight());
        } else {
            double y1 = g.getY();
            double y2 = y1 + g.getHeight();
            double tmp = Math.min(y1, y2);
            y2 = Math.max(y1, y2);
            y1 = tmp;
            sb.setRect((y1 - rect.getY()) / rect.getHeight(), (y2 - y1) / rect.getHeight());
        }
    }

    /**
     * The inverse of updateViewRangeScrollbar: scrollbar changes set the view's Y range, and view changes call
     * updateViewRangeScrollbar. The two stay in step both ways.
     */
    VScrollbar createViewRangeScrollbar() {
        // Pivot mode is captured once, so the bar keeps the mapping it was built with.
        final boolean topPivot = hasTopPivot();
        final ViewerPanel targetPanel = viewer;
        VScrollbar vsb = new VScrollbar() {
            public void onChange() {
                SettableView view = targetPanel.getView();
                Rectangle2D rect = targetPanel.preferredViewRectangle();
                if (topPivot) {
                    // Mirrors the top-pivot mapping in updateViewRangeScrollbar, which is why both ends are
                    // negated.
                    double y1 = rect.getHeight() * (getDy() - 1);
                    double y2 = y1 + rect.getHeight() * getSy();
                    view.setGlobalYRange(-y1, -y2);
                } else {
                    // Inverse of the mapping above: dy 0.25 and sy 0.5 over y -2, height 4 give a
                    // range from -1 to 1.
                    double y1 = rect.getY() + rect.getHeight() * getDy();
                    double y2 = y1 + rect.getHeight() * getSy();
                    view.setGlobalYRange(y1, y2);
                }
            }
        };
        // Registered on the view, so zooming or panning the view moves the bar too.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateViewRangeScrollbar();
            }
        };
        targetPanel.getView().addChangeListener(listener);
        vsb.hasTopPivot = topPivot;
        return vsb;
    }

    public void repaint(JComponent source, long tm, int x, int y, int w, int h) {
        trax.markDirty();
    }

    /**
     * On an open track, x positions within Trax.trackOffset of the scrollbar's left edge (measured
     * from the right) go to the scrollbar; closed tracks send everything to the viewer.
     */
    Component getTarget(MouseEvent e) {
        JComponent target;
        if (isOpen()) {
            double d = e.getX();
            double d1 = trackBounds.getWidth() - this.sb.getWidth();
            if (d > d1 - Trax.trackOffset) {
                target = this.sb;
            } else {
                target = viewer;
            }
        } else {
            target = viewer;
        }
        return target;
    }

    int getBorderWidth() {
        return viewer.getInsets().left;
    }

    /**
     * Rebuilds the event in the target's coordinates: the viewer gets scrollOffset added to Y, and
     * the scrollbar gets its own top subtracted. Drag and release reuse the pressed target even if
     * the pointer has left it.
     */
    void dispatch(MouseEvent e) {
        Component target = getTarget(e);
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            pressed = target;
        } else if (e.getID() == MouseEvent.MOUSE_DRAGGED || e.getID() == MouseEvent.MOUSE_RELEASED) {
            target = pressed;
        }
        int dy = 0;
        if (target == viewer) {
            dy = scrollOffset;
        } else {
            dy = -sb.getY();
        }
        MouseEvent e1 =
                new MouseEvent(target, e.getID(),
                        e.getWhen(), e.getModifiersEx(), e.getX(), dy + e.getY(),
                        e.getX(), dy + e.getY(), e.getClickCount(), e.isPopupTrigger(),
                        e.getButton());
        // Tooltips are only taken from the viewer past its left inset, so the border area shows
        // none.
        if (target == viewer && e.getX() > viewer.getInsets().left) {
            setToolTipText(viewer.getToolTipText(e1));
        }
        target.dispatchEvent(e1);
        // The scrollbar is painted by this track, not by Swing, so its changes need a dirty mark.
        if (target == sb) {
            markDirty();
        }
    }

    /**
     * On a non-resizable track whose content overflows (sy below 1), wheel units move the offset
     * bar by that many pixels of preferred height. The event reaches the viewer only past the
     * border and while legacy tools are enabled.
     */
    public void mouseWheel(MouseWheelEvent e) {
        int pixels = e.getUnitsToScroll();
        if (!isResizable() && sb.getSy() < 1) {
            sb.setRect((double) (scrollOffset + pixels) / viewer.getPreferredSize().height, sb.getSy());
        }
        if (e.getX() > getBorderWidth()) {
            if (legacyToolEnabled) {
                viewer.dispatchEvent(e);
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
        dispatch(e);
    }

    public void mouseExited(MouseEvent e) {
        dispatch(e);
    }

    /**
     * The bottom 2 pixels act as a resize handle. Elsewhere the event is dispatched, and the
     * cursor comes from the panning state or the target.
     */
    public void mouseMoved(MouseEvent e) {
        mouseY = e.getY();
        double d = trackBounds.getHeight() - e.getY();
        if (d < 2) {
            if (isOpen() && canResize()) {
                setCursor(Trax.getResizeCursor());
            } else {
                setCursor(null);
            }
        } else {
            Component target = getTarget(e);
            dispatch(e);
            if (resizing) {
                setCursor(Trax.getResizeCursor());
            } else if (e.getX() > getBorderWidth()) {
                if (allowsPan && legacyToolEnabled && target == viewer) {
                    setCursor(UIResources.getPanCursor());
                } else {
                    setCursor(target.getCursor());
                }
            } else {
                setCursor(null);
            }
        }
    }

    /**
     * Height changes by the Y delta since the previous drag event. Resizable tracks resize the
     * viewer; others only grow or shrink maxSize.
     */
    public void mouseDragged(MouseEvent e) {
        Component target = getTarget(e);
        int dy = e.getY() - dragY;
        dragY = e.getY();
        if (resizing) {
            if (isResizable()) {
                viewer.setSize(viewer.getWidth(), viewer.getHeight() + dy);
            } else {
                maxSize = maxSize + dy;
            }
            markDirty();
            setCursor(Trax.getResizeCursor());
        } else {
            dispatch(e);
            if (allowsPan && legacyToolEnabled && target == viewer) {
                setCursor(UIResources.getPanCursor());
            } else {
                setCursor(target.getCursor());
            }
        }
    }

    /**
     * The assignment inside the condition sets resizing only when the press is on the bottom edge;
     * open tracks start resizing, closed ones fall through to dispatch.
     */
    public void mousePressed(MouseEvent e) {
        dragY = e.getY();
        double d = trackBounds.getHeight() - e.getY();
        if (d < 2 && (resizing = isOpen())) {
            // Locks Trax scrolling so the list does not scroll while the edge is dragged.
            this.trax.scrollLock = true;
            setCursor(Trax.getResizeCursor());
            if (!isResizable()) {
                // Starts from the height currently shown, so the drag continues from what the user
                // sees.
                maxSize = (int) Math.round(trackBounds.getHeight());
            }
        } else {
            dispatch(e);
        }
    }

    protected int getHeight() {
        return isResizable() ?
                viewer.getHeight() : maxSize;
    }

    /**
     * Open tracks are kept at least 120 pixels high, closed ones at least one row.
     */
    protected void setHeight(int h) {
        viewer.setSize(viewer.getWidth(), isOpen() ?
                Math.max(h, 120) : Math.max(h, trax.getRowHeight()));
    }

    /**
     * Applies the minimums, 120 for resizable and 40 for capped heights, only when the drag ends,
     * then stores preferences. The cursor is reset in both branches.
     */
    public void mouseReleased(MouseEvent e) {
        if (resizing) {
            if (isResizable()) {
                viewer.setSize(viewer.getWidth(), Math.max(viewer.getHeight(), 120));
            } else {
                maxSize = Math.max(maxSize, 40);
            }
            resizing = false;
            trax.scrollLock = false;
            markDirty();
            updatePref();
        } else {
            dispatch(e);
        }
        setCursor(null);
    }

    public void setTrackState(TrackState state) {
        super.setTrackState(state);
        // A height of zero or less in the state leaves the current height unchanged.
        if (state.height > 0) {
            int h = (int) state.height;
            if (isResizable()) {
                setHeight(h);
            } else {
                maxSize = Math.max(h, 40);
            }
        }
        if (viewer instanceof PlotViewerPanel && state instanceof PlotTrackState) {
            PlotViewerPanel plotViewer = (PlotViewerPanel) viewer;
            PlotTrackState plotTrackState = (PlotTrackState) state;
            // The saved Y range is applied only when the saved mode equals the panel's current
            // mode; the attributes are always applied.
            if (plotTrackState.lrMode == plotViewer.isLrMode()) {
                plotViewer.getPreferredYMin().setValue(plotTrackState.plotMin);
                plotViewer.getPreferredYMax().setValue(plotTrackState.plotMax);
                plotViewer.getView().setGlobalYRange(plotTrackState.plotMin, plotTrackState.plotMax);
            }
            plotViewer.setAttributes(
                    plotTrackState.probesVisible, plotTrackState.probeColor,
                    plotTrackState.segmentsVisible, plotTrackState.segmentColor,
                    plotTrackState.movingAverageLineVisible, plotTrackState.movingAverageLineColor,
                    plotTrackState.movingAverageWindowSize, plotTrackState.movingAverageLineWidth);
            plotViewer.setProbeTrackVisualization(prefTree.getProbeTrackVisualization());
            updateViewRangeScrollbar();
        }
    }

    /**
     * Pan is refused while the last press was on the scrollbar, so dragging the bar never pans the
     * plot.
     */
    public boolean getAllowsPan() {
        return super.getAllowsPan() && pressed != sb;
    }

    public Rectangle2D getTrackBounds() {
        return trackBounds;
    }

    /**
     * Resizable tracks always allow resizing. Capped tracks allow it during a drag, at 40 pixels
     * or more, or while the cap is below the preferred height.
     */
    public boolean canResize() {
        if (isResizable()) {
            return true;
        }
        return resizing || maxSize >= 40 ||
                maxSize < viewer.getPreferredSize().height;
    }

    public void paint(Graphics2D g) {
        ViewerPanel viewer = this.viewer;
        Color color;
        if (alternateBackgrownd == null) {
            color = Trax.BG;
        } else {
            color = alternateBackgrownd;
        }
        // Background is set before the visibility check, so hidden panels still pick up the color.
        viewer.setBackground(color);
        if (!this.viewer.isVisible()) {
            return;
        }
        Shape clip = g.getClip();
        AffineTransform t = g.getTransform();
        g.clip(trackBounds);
        g.translate(0, -scrollOffset);
        // During the open or close animation, the height moves from row height to full height: row
        // 20, viewer 200 and openAlpha 0.5 give 110. scaleToFit squashes the drawing to that
        // height; otherwise it is clipped to at least 20 pixels.
        if (openAlpha < 1) {
            double h = this.trax.getRowHeight() + openAlpha * (this.viewer.getHeight() - this.trax.getRowHeight());
            if (scaleToFit) {
                g.scale(1., h / this.viewer.getHeight());
            } else {
                double d = this.viewer.getWidth();
                g.clip(new Rectangle2D.Double(0, 0, d, Math.max(h, 20)));
            }
        }
        this.viewer.gapChromEdges();
        this.viewer.paintInternal(g,
                backgrowndChanged,
                backgrowndChanged || (this.trax.inPrint && !scaleToFit && this.trax.useVector));
        // Only the first paint after a background change forces a hard repaint, because the flag
        // is cleared right after.
        if (backgrowndChanged) this.viewer.hardRepaint();
        backgrowndChanged = false;
        if (this.viewer.getBorder() != null && openAlpha == 1) {
            this.viewer.getBorder().
                    paintBorder(this.viewer, g, 0, 0, this.viewer.getWidth(), this.viewer.getHeight());
        }
        // The transform is restored before the scrollbar is drawn, so the bar does not scroll with
        // the content; it is placed at the right edge and left out of prints.
        g.setTransform(t);
        if (isOpen()) {
            double d = trackBounds.getWidth() - sb.getWidth();
            g.translate(d - Trax.trackOffset, sb.getY());
            if (!this.trax.inPrint) {
                sb.paint(g);
            }
        }
        // Restores clip and transform so tracks painted after this one are unaffected.
        g.setTransform(t);
        g.setClip(clip);
    }

    /**
     * Open and close both force a hard repaint of the panel after the base class changes state.
     */
    public void close() {
        super.close();
        viewer.hardRepaint();
    }

    public void open() {
        super.open();
        viewer.hardRepaint();
    }

    public void update() {
        // The scrollbar kind is fixed the first time this runs, based on isResizable at that
        // moment.
        if (sb == null) {
            if (!isResizable()) {
                sb = createOffsetScrollbar();
            } else {
                sb = createViewRangeScrollbar();
                updateViewRangeScrollbar();
            }
        }
        super.update();
        // For printing, non-resizable panels take their full preferred height so all content is
        // printed, not only the capped part.
        if (this.trax.inPrint) {
            if (!isResizable()) {
                if (this.viewer instanceof AbstractTrack) {
                    this.viewer.setSize(new Dimension(this.trax.getTrackWidth(), this.viewer.getHeight()));
                    ((AbstractTrack) this.viewer).updatePreferredSize();
                }
                Dimension pref = this.viewer.getPreferredSize();
                this.viewer.setSize(new Dimension(this.trax.getTrackWidth(), pref.height));
            } else {
                this.viewer.setSize(new Dimension(this.trax.getTrackWidth(), this.viewer.getHeight()));
            }
            Rectangle2D trackBounds = this.trackBounds;
            double d = Trax.trackOffset + this.viewer.getWidth();
            int height = this.viewer.getHeight();
            trackBounds.setRect(0, 0, d, height + 2);
        } else {
            int preferredHeight = 0;
            int rowHeight = this.trax.getRowHeight();
            // The open height is the largest of minimum, preferred and row height, scaled by
            // openAlpha: row 20, content 300 and alpha 0.5 give 160.
            if (!isResizable()) {
                Dimension pref = this.viewer.getPreferredSize();
                Dimension min = this.viewer.getMinimumSize();
                int dh = Math.max(min.height, pref.height);
                dh = Math.max(rowHeight, dh);
                dh = (int) (openAlpha * dh + (1 - openAlpha) * rowHeight);
                ViewerPanel viewer = this.viewer;
                int trackWidth = this.trax.getTrackWidth();
                preferredHeight = dh;
                viewer.setSize(new Dimension(trackWidth, dh));
            }
            int w = this.viewer.getWidth();
            int h = this.viewer.getHeight();
            // Width follows the Trax track width, and a change needs a repaint.
            if (w != this.trax.getTrackWidth()) {
                this.viewer.setSize(this.trax.getTrackWidth(), h);
                markDirty();
            }
            Dimension viewerSize = this.viewer.getSize();
            // A saved height limits the shown height. For capped tracks it only changes the local
            // size copy used below; resizable panels are resized to it.
            if (!resizing &&
                    openAlpha > 0 && pref != null && pref.getTrackState() != null) {
                int prefTrackStateHeight = (int) pref.getTrackState().height;
                if (prefTrackStateHeight > 0) {
                    if (!isResizable()) {
                        viewerSize.height = Math.min(preferredHeight, prefTrackStateHeight);
                    } else {
                        if (h != prefTrackStateHeight) {
                            this.viewer.setSize(w, prefTrackStateHeight);
                        }
                    }
                }
            }
            // During a resize the raw maxSize is shown, so the edge follows the pointer; otherwise
            // the smaller of panel height and cap is used.
            int vheight =
                    isResizable() ? viewerSize.height : (resizing ? maxSize : Math.min(viewerSize.height, maxSize));
            int vwidth = viewerSize.width;
            Rectangle2D trackBounds = this.trackBounds;
            double openAlpha = this.openAlpha;
            double d1 = rowHeight + 2 + openAlpha * (vheight - (rowHeight + 2));
            double d = Trax.trackOffset + vwidth;
            trackBounds.setRect(0, 0, d, d1);
            Insets insets = this.viewer.getInsets();
            // The scrollbar spans the track height inside the viewer's top and bottom insets.
            sb.setBounds(0, insets.top,
                    sb.getPreferredSize().width, (int) trackBounds.getHeight() - insets.top - insets.bottom);
            if (!isResizable()) {
                if (isOpen()) {
                    // Position and size are fractions of preferred height: offset 100, cap 130 and
                    // preferred 400 give 0.25 and 0.325. A closed track shows the full range.
                    sb.setRect((double) scrollOffset / this.viewer.getPreferredSize().height,
                            Math.min((double) maxSize / this.viewer.getPreferredSize().height, 1));
                } else {
                    sb.setRect(0, 1);
                }
            }
            sb.update();
        }
    }

    /**
     * Changes only the minimum height and keeps the current minimum width.
     */
    public void setMinimumHeight(int h) {
        viewer.setMinimumSize(new Dimension(viewer.getMinimumSize().width, h));
    }

    public ViewerPanel getViewerPanel() {
        return viewer;
    }
}
