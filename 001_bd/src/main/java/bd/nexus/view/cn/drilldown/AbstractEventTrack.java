/*
 * Provides the shared base for drill-down tracks that draw called events (copy number,
 * SNP/zygosity or sequence-variant) for one chromosome of one sample, and lets the user select,
 * resize and inspect them. Call lists arrive through setCalls, which builds an EventTrackElement
 * scene, and a tool layer of selection rectangle and resize handles is drawn over it. Mouse
 * handlers keep a selected event index and drag state in shared fields, and on release hand a
 * resized region to ResizeRegionDialog and then to the subclass's onResizeEvent. Similar-sample
 * lookups run on a background worker and are cached per query value, with at most one pending
 * server request per distinct query. Per-call-type details (colour, name, query type, probe
 * midpoints) are chosen by switching on the track's call type.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.DomainConstants$;
import bd.dbentities.SeqVarConstants;
import bd.domainentities.core.NexusUser;
import bd.domainentities.query.DomainQueryClient;
import bd.domainentities.query.SamplesWithSimilarCaseData;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.elements.EventTrackElement;
import bd.nexus.view.cn.drilldown.kb.SubmitToKbAction;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.CNEventTrack;
import bd.nexus.view.cn.drilldown.tracks.SampleRef;
import bd.nexus.view.cn.drilldown.tracks.SeqVarTrack;
import bd.nexus.view.cn.drilldown.tracks.ZygosityEventTrack;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.components.ScrollablePopupMenu;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ShapeElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;

import scala.Option;
import scala.collection.JavaConversions;

public abstract class AbstractEventTrack extends AbstractTrack implements UpdateableTrack {

    public CallDetails.CallType getCallType() {
        return callType;
    }

    /**
     * Marker for "no event selected" in selectingEventIndex; callsElement.pickRegion also takes it
     * as "no preferred call index".
     */
    private static final int SELECTING_NONE = -1;

    protected final CallDetails.CallType callType;
    /**
     * Must be a MutableValuedRegionList, because setCalls casts the incoming list to that type and
     * the cast fails on any other list.
     */
    protected ValuedRegionLists.MutableValuedRegionList<Integer > calls;
    protected ValuedRegionList<Integer> mosaics;
    protected ValuedRegionList<Classifier> classifications;
    protected ValuedRegionList<Notes> notes;
    /**
     * Stays null until setCalls receives a non-null call list, so every handler that touches it
     * checks for null first or runs only after init.
     */
    public EventTrackElement callsElement;
    protected AbstractEventTrack relatedEventTrack;
    protected String sampleName;
    protected String containingSampleName ;
    protected String sampleType;

    protected final TracksController controller;

    /**
     * Index of the selected event within callsElement. It is turned back into a view on each use
     * by getSelectingEventView, so no view object is kept across rebuilds of the element.
     */
    protected int selectingEventIndex = SELECTING_NONE;
    protected boolean selectable = true;
    protected MatchingSampleCountDataManager matchData;
    private MatchingSampleCountDataManager.MatchDataUpdateListener updateListener;

    private final SimilarCasesOptions similarCasesOptions;
    private final PrefTree prefTree;

    /**
     * Results keyed by query value (region plus similarity and presentation options). A change to
     * any option therefore gives a new key and a new server request, not a stale hit.
     */
    private Map<SimilarSamplesQuery, List<SampleRef>> similarSamplesCache = new HashMap<>();
    /**
     * Holds at most one consumer per query. A second request for a query already in flight
     * replaces the waiting consumer instead of starting another worker.
     */
    private Map<SimilarSamplesQuery, SimilarSamplesResultConsumer> pendingQueries = new HashMap<>();
    protected final SampleDrillDownViewCreator sampleDrillDownViewCreator;

    /**
     * Clearing both maps makes the next lookup go back to the server. A worker still running at
     * this point will cache its result, but it finds no consumer to notify.
     */
    @Override
    public void refresh() {
        similarSamplesCache.clear();
        pendingQueries.clear();
        callsElement.refresh();
    }

    public abstract boolean isServerAccessEnabled();
    public abstract boolean isEditable();

    public void setSelectable(boolean value) { selectable = value; }
    public boolean isSelectable() { return selectable; }

    public void setRelatedEventTrack(AbstractEventTrack eventTrack) { relatedEventTrack = eventTrack; }

    /**
     * Passes the label to the scene only if it exists yet; init copies the label itself when the
     * track was set first, so either call order labels the element.
     */
    public void setTrack(TrackView track) {
        super.setTrack(track);
        if (callsElement != null)
            callsElement.setTrackLabel(track.getTrackLabel());
    }

    /**
     * Inclusion is decided by the shared controller per call type, chromosome and call index, so
     * all tracks showing the same calls agree on which events are filtered out.
     */
    public boolean include(int callIndex, ValuedRegion<Integer> call) { return controller.isEventIncluded(getCallType(), call.getRegion().chromosome(), callIndex); }

    /**
     * Called when the events or their layout change. It refreshes the scene, then recomputes the
     * preferred height, which may grow or shrink with the rows.
     */
    public void structureChanged() {
        if (callsElement != null)
            callsElement.structureChanged();
        updatePreferredSize();
        repaint();
    }

    /**
     * Returns null both when nothing is selected and before the scene exists.
     */
    private EventTrackElement.EventView getSelectingEventView() {
        return selectingEventIndex != SELECTING_NONE && callsElement != null ? callsElement.eventViewFromIndex(selectingEventIndex) : null;
    }

    /**
     * Selecting an event sets the selection range to its region, then places the two resize
     * handles on the new rectangle's edges; passing null clears the selection state and any drag
     * in progress.
     */
    void onSelect(EventTrackElement.EventView v) {
        if (v == null) {
            selectingEventIndex = SELECTING_NONE;
            isLeftDrag = false;
            isRightDrag = false;
        } else {
            selectingEventIndex = v.getEventIndex();

            ValuedRegion<Integer> reg = v.getEventRegion();
            setSelectionRangeForRegion(reg.getRegion());

            // resize handles are 5 display pixels wide, centered on the selection edges
            double x0 = getView().displayToGlobalX(0);
            // A handle width of 5 display pixels is converted to global units. At 0.1 display
            // pixels per base, w is 50 bases, so the left handle spans from rect.x - 25 to rect.x
            // + 25.
            double x1 = getView().displayToGlobalX(5);
            double h = getHeight();
            double w = x1 -x0;
            leftRect.setRect(rect.getX() - w/2, 0, w, h);
            rightRect.setRect(rect.getX() + rect.getWidth() - w/2, 0, w, h);
            leftRectShape.setShape(leftRect);
            rightRectShape.setShape(rightRect);
        }
    }

    /**
     * Builds the tool layer, stores the sample identity and shared services, and installs the view
     * and mouse listeners. The similarity options and preference tree are taken once here and
     * reused for every query and menu.
     */
    public AbstractEventTrack(final CallDetails.CallType callType, SampleDrillDownViewCreator sampleDrillDownViewCreator, String containingSampleName, String sampleName, String sampleType, TracksController traksController) {
        selectionRect.setColor(Color.black);
        selectionRect.setStroke(SampleDrillDownViewCreator.dashedStroke);
        selectionRect.setAntialiased(false);

        leftRectShape = new ShapeElement();
        // The handles have a fully transparent fill and no outline, so they draw nothing. Hit
        // testing uses leftRect and rightRect directly, not these shapes.
        leftRectShape.setFillColor(new Color(1f, 1f, 0f, 0f));
        leftRectShape.setColor(null);

        rightRectShape = new ShapeElement();
        rightRectShape.setFillColor(new Color(1f, 0f, 1f, 0f));
        rightRectShape.setColor(null);

        // Grouping the selection outline and both handles in one scene lets init put them on the
        // top layer above the events with a single call.
        toolLayer = new SceneElement(new ViewElement[] { selectionRect, leftRectShape, rightRectShape });

        this.sampleDrillDownViewCreator = sampleDrillDownViewCreator;

        this.containingSampleName = containingSampleName ;
        this.callType = callType;
        this.sampleName = sampleName;
        this.sampleType = sampleType;
        this.controller = traksController;
        similarCasesOptions = sampleDrillDownViewCreator.getSimilarCasesOptions();
        prefTree = sampleDrillDownViewCreator.getPrefs();

        // Zoom or scroll changes the display-to-global mapping, so the selection rectangle's
        // display-derived height and the handle widths must be recomputed.
        getView().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                updateSelectionShape();
            }
        });

        addContinuousMouseListener(new ContinuousMouseAdapter() {
            // Over a handle of an editable track the cursor becomes a resize cursor and
            // canStartSelection is set, which stops mousePressed from re-picking events. Anywhere
            // else the hover pick runs and the cursor and tooltip come from the scene.
            public void mouseMoved(ContinuousMouseEvent mouse) {
                if (callsElement == null)
                    return;
                if (isEditable() && leftRect.contains(mouse.getX(), 0)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
                    setToolTipText(null);
                    canStartSelection = true;
                } else if (isEditable() && rightRect.contains(mouse.getX(), 0)) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    setToolTipText(null);
                    canStartSelection = true;
                } else {
                    canStartSelection = false;
                    motion(mouse.screenX(), mouse.screenY(), mouse.getX());
                    setCursor(callsElement.getCursor());
                    String v = callsElement.getToolTipText();
                    setToolTipText(v);
                }
            }

            @Override
            public void mouseDragged(ContinuousMouseEvent e) {
                // The drag step is measured against lastX, which mousePressed sets to the grabbed
                // edge's start or end in global coordinates, so the first step already counts from
                // the event edge.
                double dx = e.getX() - lastX;
                lastX = e.getX();
                EventTrackElement.EventView selecting = getSelectingEventView();
                if (selecting != null && (isLeftDrag || isRightDrag)) {
                    if (isLeftDrag) {
                        resizeX1 += dx;
                        leftRect.setFrame(leftRect.getX() + dx, leftRect.getY(), leftRect.getWidth(), leftRect.getHeight());
                    } else if (isRightDrag){
                        resizeX2 += dx;
                        rightRect.setFrame(rightRect.getX() + dx, rightRect.getY(), rightRect.getWidth(), rightRect.getHeight());
                    } else
                        return;

                    // Taking min and max lets the dragged edge pass the fixed one without
                    // producing a negative width.
                    double x1 = Math.min(resizeX1, resizeX2);
                    double x2 = Math.max(resizeX1, resizeX2);
                    setSelectionRange(x1, x2);
                    double[] xs = new double[] { x1, 0, x2, 0 };
                    // The same global bounds are converted to display pixels so the event's own
                    // drawn bounds follow the drag as well as the selection rectangle.
                    getView().global2display().transform(xs, 0, xs, 0, 2);
                    selecting.setEventBounds(xs[0], xs[2]);

                    hardRepaint();
                    // Only an editable track records a modification, so a drag on a read-only
                    // track never opens the resize dialog on release.
                    regionModified = isEditable();
                }
            }

            // After a drag that changed the region, works out which edge moved, asks the user
            // through a dialog how to apply it, and passes the result to onResizeEvent. In every
            // case the drag state is reset and, when the region was changed, the selection is
            // rebuilt.
            public void mouseReleased(ContinuousMouseEvent e) {
                setCursor(null);
                ChromosomeRegion selectingRegion = null;
                EventTrackElement.EventView selecting = getSelectingEventView();
                if (selecting != null && regionModified) {
                    ValuedRegion<Integer> selectingEventRegion = selecting.getEventRegion();

                    if (selectingEventRegion != null) {
                        double[] selectingBounds = selecting.getEventBounds();
                        double selectingStart = Math.round(getView().displayToGlobalX(selectingBounds[0]));
                        double selectingEnd = Math.round(getView().displayToGlobalX(selectingBounds[1]));
                        // The right edge counts as the one dragged when the release point is
                        // within 2 display pixels of the event's right bound; otherwise the left
                        // edge is taken as the one that moved.
                        boolean isRightResizing = Math.abs(e.screenX() - selectingBounds[1]) < 2 ;
                        ChromosomeRegion unmodifiedRegion = selectingEventRegion.getRegion() ;

                        // Only the dragged edge keeps its new position; the other is restored from
                        // the unmodified region. For a region 1000–2000 with the right edge
                        // dropped at 2500.4, rounding gives 2500 and the result is 1000–2500.
                        if (isRightResizing) {
                            selectingStart = unmodifiedRegion.start() ;
                        } else {
                            selectingEnd = unmodifiedRegion.end() ;
                        }

                        selectingRegion = ChromosomeRegion.createWithinChromosome(unmodifiedRegion.getOrganism(), unmodifiedRegion.chromosome(), selectingStart, selectingEnd) ;
                        boolean hasProbeData = hasProbeData(unmodifiedRegion.chromosome());

                        Window parentWindow = SwingUtilities.getWindowAncestor(sampleDrillDownViewCreator.trax);
                        RegionSearchService regionSearchService = sampleDrillDownViewCreator.getRegionSearchService();
                        // Tooltips are turned off while the dialog is open and back on afterwards.
                        sampleDrillDownViewCreator.trax.disableToolTips();

                        ResizeRegionDialog.ModifiedRegion modifiedRegion = ResizeRegionDialog.chooseModifiedRegion(
                                parentWindow,
                                regionSearchService,
                                hasProbeData,
                                unmodifiedRegion,
                                selectingRegion) ;

                        sampleDrillDownViewCreator.trax.enableToolTips();
                        // transform region according to user choices
                        if (modifiedRegion != null) {
                            selectingRegion = modifiedRegion.getRegion() ;
                            int newStart = (int)selectingRegion.start() ;
                            int newEnd = (int)selectingRegion.end() ;

                            // Snapping moves only the dragged edge to the nearest probe or SNP
                            // midpoint on that chromosome.
                            if (modifiedRegion.isSnapToProbesRequested()) {
                                if (isRightResizing) {
                                    newEnd = findClosestMidPoint(selectingRegion.chromosome(), newEnd);
                                } else {
                                    newStart = findClosestMidPoint(selectingRegion.chromosome(), newStart);
                                }
                            }
                            // The resize is dropped when snapping or the user's choice leaves an
                            // empty or reversed region.
                            if (newStart < newEnd) {
                                onResizeEvent(selecting.getEventIndex(), selectingEventRegion, newStart, newEnd);
                            }
                        }
                    }
                }

                if (selecting != null) {
                    selecting.endResizing();
                    if (regionModified)
                        selectingEventIndex = SELECTING_NONE;
                }
                // The scene's event views are cleared and the selection dropped, and the updated
                // region is then picked again so the event stays selected in its new form.
                if (regionModified) {
                    regionModified = false;
                    callsElement.clearEvents();
                    clearSelection();
                    updatePreferredSize();
                    hardRepaint();
                    if (selectingRegion != null)
                        onSelect(callsElement.pickRegion(selectingRegion, SELECTING_NONE));
                }
            }

            // Pressing away from a handle first re-picks events under the pointer. An event under
            // the mouse takes priority; failing that, a press on a handle of the current selection
            // keeps that event. Left presses select the event and may arm a resize, and
            // popup-trigger presses go to handleRightClick.
            public void mousePressed(ContinuousMouseEvent e) {
                if (!canStartSelection) {
                    List<Integer> selected = pick(e.screenX(), e.screenY(), e.getX());
                    callsElement.setSelection(selected);
                    updatePreferredSize();
                }

                EventTrackElement.EventView selecting = getSelectingEventView();
                ValuedRegion<Integer> reg = callsElement.getMouseOverEvent();
                if (reg != null) {
                    selecting = callsElement.getMouseOverView();
                    selectingEventIndex = selecting == null ? SELECTING_NONE : selecting.getEventIndex();
                } else if (selecting != null && (leftRect.contains(e.getX(), 0) || rightRect.contains(e.getX(), 0))) {
                    reg = selecting.getEventRegion();
                }

                if (!e.isPopupTrigger()) {
                    if (reg != null) {
                        lastX = e.getX();
                        onSelect(selecting);
                        if (isEditable()) {
                            // The handle hit tests use the rectangles positioned by the onSelect
                            // call just above, so the drag armed here matches the handles of the
                            // event just selected.
                            isLeftDrag = leftRect.contains(e.getX(), 0);
                            isRightDrag = rightRect.contains(e.getX(), 0);
                            if (isLeftDrag || isRightDrag) {
                                selecting.startResizing();

                                Rectangle bounds = selecting.getRegionBounds().getBounds();

                                if (isLeftDrag) {
                                    int x = bounds.x;
                                    Point pt = new Point(x, e.screenY());
                                    track.convertPointToScreen(pt);
                                    // lastX is set to the grabbed edge in global coordinates, so
                                    // later drag deltas are measured from the event's edge rather
                                    // than from the press point.
                                    lastX = reg.start();
                                } else if (isRightDrag) {
                                    int x = bounds.x + bounds.width;
                                    Point pt = new Point(x, e.screenY());
                                    track.convertPointToScreen(pt);
                                    lastX = reg.end();
                                }

                                // Both edges start at the event's current region; mouseDragged
                                // then moves one of them by the accumulated deltas.
                                resizeX1 = reg.start();
                                resizeX2 = reg.end();
                            }
                        }
                    } else {
                        clearSelection();
                        if (selecting != null)
                            selecting.endResizing();
                        selectingEventIndex = SELECTING_NONE;
                    }
                } else
                    handleRightClick(e);
            }

        });

        // The preferred size depends on the display transform, so any zoom or scroll can change
        // the track height.
        getView().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                updatePreferredSize();
            }
        });
        matchData = sampleDrillDownViewCreator.getMatchManager();
        // The listener is kept in a field, so this track holds a reference to it for its own
        // lifetime.
        addMatchUpdateListener(matchData);
    }

    public void handleRightClick(ContinuousMouseEvent e) { handleRightClick(e, track); }

    protected abstract void onResizeEvent(int eventIndex, ValuedRegion<Integer> eventRegion, double start, double end);
    public abstract void handleRightClick(ContinuousMouseEvent mouse, TrackView trackView);

    /**
     * Drops any selection first, since indices into the old call list would no longer be valid. A
     * null calls list stores the other lists but does not rebuild the scene.
     */
    public void setCalls(int chrom, ValuedRegionList<Integer> calls,
                         ValuedRegionList<Integer> mosaics,
                         ValuedRegionList<Classifier> classifications,
                         ValuedRegionList<Notes> notes) {
        clearSelection();
        this.calls = (ValuedRegionLists.MutableValuedRegionList<Integer>) calls;
        setBackground(Color.white);
        this.classifications = classifications;
        this.notes = notes;
        this.mosaics = mosaics;
        if (calls != null)
            init(sampleDrillDownViewCreator.getOrganism(), chrom);
    }

    /**
     * A committing pick, unlike motion below, which runs the same pick with the final flag false
     * for hover feedback only.
     */
    public List<Integer> pick(int x, int y, double objectX) {
        return callsElement.pick(x, y, objectX, getView().global2display(), getView().displayRect(), true);
    }

    public void motion(int x, int y, double objectX) {
        if (callsElement != null)
            callsElement.pick(x, y, objectX, getView().global2display(), getView().displayRect(), false);
    }

    /**
     * Dashed outline around the selection; its shape is null whenever nothing is selected, which
     * clearSelection uses to decide whether to notify listeners.
     */
    final ShapeElement selectionRect = new ShapeElement();
    final ShapeElement leftRectShape;
    final ShapeElement rightRectShape;
    final SceneElement toolLayer;
    final List<SelectionTool.SelectionListener> listeners = new LinkedList<SelectionTool.SelectionListener>();
    /**
     * Hit areas of the resize handles in global coordinates, placed by onSelect and
     * updateSelectionShape and moved directly while dragging.
     */
    final Rectangle2D leftRect = new Rectangle2D.Double();
    final Rectangle2D rightRect = new Rectangle2D.Double();
    /**
     * Selection rectangle in global coordinates. Listeners receive this same object, which the
     * track keeps changing, not a copy.
     */
    final Rectangle2D rect = new Rectangle2D.Double();
    /**
     * Global positions of the two event edges while a resize drag is in progress.
     */
    double resizeX1, resizeX2;
    boolean isLeftDrag, isRightDrag;
    double lastX;
    /**
     * Set during a drag on an editable track, and read and reset by mouseReleased to decide
     * whether to open the resize dialog.
     */
    boolean regionModified;
    boolean canStartSelection;


    public void setSelection(ChromosomeRegion reg) { setSelection(reg, SELECTING_NONE); }
    /**
     * The preferred index lets the caller say which call to select when several calls match the
     * region.
     */
    public void setSelection(ChromosomeRegion reg, int preferredCallIndex) {
        onSelect(callsElement.pickRegion(reg, preferredCallIndex));
    }

    /**
     * Widens by half a base on each side so both end bases are fully covered: region 1000–2000
     * becomes 999.5 to 2000.5, a width of 1001.
     */
    public void setSelectionRangeForRegion(ChromosomeRegion region) {
        double x1 = region.start();
        double x2 = region.end();
        setSelectionRange(x1 - 0.5, x2 + 0.5);
    }

    /**
     * Has no effect on non-selectable tracks. An unchanged range with no selected event is
     * skipped, so listeners are not notified again. With no selected event the rectangle spans the
     * track height minus 2; with one, its vertical extent comes from the event's row.
     */
    public void setSelectionRange(double x1, double x2) {
        if (isSelectable()) {
            EventTrackElement.EventView selecting = getSelectingEventView();
            if (x1 != rect.getX() || x2 - x1 != rect.getWidth() || selecting != null) {
                if (selecting == null) {
                    rect.setRect(x1, 0, x2 - x1, getHeight() - 2);
                } else {
                    updateSelectingRect(selecting, x1, x2 - x1);
                }
                selectionRect.setShape(createOuterSelectingRectangle(rect));

                fireSelectionChange(rect);
            }
        }

    }

    public void addSelectionListener(SelectionTool.SelectionListener listener) { listeners.add(listener); }

    void fireSelectionChange(Rectangle2D rect) {
        for (SelectionTool.SelectionListener listener: listeners)
            listener.onSelectionChange(rect);
    }

    protected Rectangle2D getSelectionRect() { return rect; }

    /**
     * Listeners get a null rectangle only if a selection was actually shown. The rectangle keeps
     * its height so a later range without a selected event starts from a known state.
     */
    protected void clearSelection() {
        selectingEventIndex = SELECTING_NONE;
        if (selectionRect.getShape() != null) {
            rect.setRect(0, 0, 0, rect.getHeight());
            selectionRect.setShape(null);
            fireSelectionChange(null);
        }
        leftRectShape.setShape(null);
        rightRectShape.setShape(null);
        isLeftDrag = isRightDrag = false;
    }

    /**
     * Re-derives the row-based height and the handle widths after the view changes, leaving the
     * horizontal range as it is. Handles are moved only while they are shown.
     */
    void updateSelectionShape() {
        EventTrackElement.EventView selecting = getSelectingEventView();
        if (selecting != null) {
            updateSelectingRect(selecting, rect.getX(), rect.getWidth());
            selectionRect.setShape(createOuterSelectingRectangle(rect));
        }
        if (leftRectShape.getShape() != null) {
            double x0 = getView().displayToGlobalX(0);
            double x1 = getView().displayToGlobalX(5);
            double h = getHeight();
            double w = x1 -x0;
            leftRect.setRect(rect.getX() - w/2, 0, w, h);
            rightRect.setRect(rect.getX() + rect.getWidth() - w/2, 0, w, h);
            leftRectShape.setShape(leftRect);
            rightRectShape.setShape(rightRect);
        }

    }

    /**
     * The vertical band is fixed in display pixels: it starts 6 pixels below the event row's top
     * (or the track top when the track is closed) and is 9 pixels high, then converted to global
     * coordinates.
     */
    private void updateSelectingRect(EventTrackElement.EventView selecting, double rectX, double rectWidth) {
        double yLoDisplay = (track.isOpen() ? selecting.getBounds().getY() : 0) + 7 - 1;
        double yHiDisplay = yLoDisplay + 8 + 1;
        double yLoGlobal = getView().displayToGlobalY(yLoDisplay);
        double yHiGlobal = getView().displayToGlobalY(yHiDisplay);
        rect.setRect(rectX, yLoGlobal, rectWidth, yHiGlobal - yLoGlobal);
    }



    /**
     * Moves the left edge half a display pixel further left and widens by the same amount, so the
     * right edge is unchanged. At scale 2, x = 100 and width = 50 become 99.75 and 50.25. A
     * non-positive scale leaves the rectangle as it is.
     */
    Rectangle2D createOuterSelectingRectangle(Rectangle2D original) {
        double scaleX = getView().global2display().getScaleX();
        Rectangle2D adjusted;
        if (scaleX <= 0) {
            adjusted = original;
        } else {
            double halfPixelWidth = 0.5 / scaleX;
            double adjustedX = original.getX() - halfPixelWidth;
            double adjustedWidth = original.getWidth() + halfPixelWidth;
            adjusted = new Rectangle2D.Double(adjustedX, original.getY(), adjustedWidth, original.getHeight());
        }
        return adjusted;
    }

    /**
     * Each supported call type uses its own track class's colour table. Any other type raises
     * CompletionException, and so do the two lookups below.
     */
    public Color getEventColor(ValuedRegion<Integer> reg) {
        int value = reg.getValue();
        switch (callType) {
            case CN:
                return CNEventTrack.getCNEventColor(value);
            case SNP:
                return ZygosityEventTrack.selectColor(value);
            case SEQVAR:
                return SeqVarTrack.getSeqvarEventColor(value);
            default:
                throw new CompletionException("Unexpected call type: " + callType);
        }
    }

    /**
     * Returns the display name of an event.
     *
     * @param reg event region object to retrieve the call for naming. A string name is retrieved from reg's value (integer), by looking up in a constants class for the given call type.
     */
    public String getEventName(ValuedRegion<Integer> reg) { return getEventName(reg, false); }

    /**
     * The hemizygous flag only affects copy-number names; SNP and sequence-variant names ignore
     * it.
     */
    protected String getEventName(ValuedRegion<Integer> reg, boolean switchIfHemizygous) {
        switch (callType) {
            case CN:
                return switchIfHemizygous ? CallConstants.getHemizygousCallValueName(reg.getValue()) : CallConstants.getCallValueName(reg.getValue());
            case SNP:
                return SNPSegConstants.getAlleleCallValueName(reg.getValue());
            case SEQVAR:
                return SeqVarConstants.getSeqVarEventOrThrow(reg.getValue()).name();
            default:
                throw new CompletionException("Unexpected call type: " + callType);
        }
    }


    /**
     * Converts the event's integer value into the call-type string the server query expects, using
     * the same per-type dispatch as the colour and name lookups.
     */
    public String getQueryCallType(ValuedRegion<Integer> reg) {
        int value = reg.getValue();
        switch (callType) {
            case CN:
                return CNEventTrack.getCnQueryCallType(value);
            case SNP:
                return ZygosityEventTrack.getSnpQueryCallType(value);
            case SEQVAR:
                return SeqVarTrack.getSeqVarQueryCallType(value);
            default:
                throw new CompletionException("Unexpected call type: " + callType);
        }
    }

    /**
     * On each match-count update the scene refreshes the named chromosome, which assumes the scene
     * was already built.
     */
    private void addMatchUpdateListener(MatchingSampleCountDataManager matchData) {
        updateListener = new MatchingSampleCountDataManager.MatchDataUpdateAdapter() {
            @Override
            public void dataUpdated(String chrName) {
                callsElement.matchDataUpdated(chrName);
            }
        };

        matchData.addWeakUpdateListener(updateListener);
    }


    /**
     * The chromosome name is lower-cased and the region bounds are cast to int before the server
     * call, which takes them with the query's similarity and presentation settings.
     */
    protected SamplesWithSimilarCaseData querySimilarEvents(SimilarSamplesQuery query, DomainQueryClient client) {
        String chromName = query.region.getRegion().chromName().toLowerCase();
        return client.retrieveSamplesWithSimilarCaseData(getQueryCallType(query.region), chromName,
                (int)query.region.start(), (int)query.region.end(),
                query.similarityParams.sampleTypeNames,
                query.similarityParams.minimumSimilarityScore,
                query.presentationParams.resultLimit,
                query.presentationParams.sortKey.scalaSortKey);
    }
    public interface SimilarSamplesResultConsumer { void handleSimilarSamplesResult(ValuedRegion<Integer> region, List<SampleRef> sampleRefs); }
    /**
     * Key for the cache and the pending map. It compares by value, so two instances built at
     * different times for the same region and option values find the same entries, provided the
     * parameter classes compare by value.
     */
    public class SimilarSamplesQuery {
        public final ValuedRegion<Integer> region;
        public final SimilarCasesOptions.SimilarityParams similarityParams;
        public final SimilarCasesOptions.PresentationParams presentationParams;

        private SimilarSamplesQuery(ValuedRegion<Integer> region, SimilarCasesOptions.SimilarityParams queryParams, SimilarCasesOptions.PresentationParams presentationParams) {
            this.region = region;
            this.similarityParams = queryParams;
            this.presentationParams = presentationParams;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SimilarSamplesQuery that = (SimilarSamplesQuery)o;
            return region.equals(that.region) && similarityParams.equals(that.similarityParams) && presentationParams.equals(that.presentationParams);
        }
        @Override
        public int hashCode() { return Objects.hash(region, similarityParams, presentationParams);  }

    }

    /**
     * A cached result is still delivered through invokeLater, so the consumer is called later on
     * the Swing event thread and never from inside this call. On a cache miss a background worker
     * fetches the data unless the same query is already pending.
     */
    public void querySimilarSamples(ValuedRegion<Integer> reg, SimilarSamplesResultConsumer resultConsumer) {
        SimilarSamplesQuery q = currentSimilarSamplesQuery(reg);
        List<SampleRef> alreadyCached = similarSamplesCache.get(q);
        if (alreadyCached != null) {
            SwingUtilities.invokeLater(() -> resultConsumer.handleSimilarSamplesResult(q.region, alreadyCached));
        } else {
            // only start a server query if none is pending for the same query
            SimilarSamplesResultConsumer priorConsumer = pendingQueries.put(q, resultConsumer);
            if (priorConsumer == null) {
                new BdProgresslessWorker<SamplesWithSimilarCaseData>() {
                    @Override
                    public SamplesWithSimilarCaseData build() {
                        return querySimilarEvents(q, NexusUser.user().domainQueryClient());

                    }

                    @Override
                    public void use(SamplesWithSimilarCaseData model) {
                        updateCacheAndNotify(q, model);
                    }
                }.start();

            }

        }
    }
    /**
     * Caches the extracted result before removing the waiting consumer, so a lookup made from the
     * callback already sees the cached list.
     */
    public void updateCacheAndNotify(SimilarSamplesQuery query, SamplesWithSimilarCaseData result)
    {
        List<SampleRef> resultSampleRefs = extractSampleRefs(query, result);
        similarSamplesCache.put(query, resultSampleRefs);
        SimilarSamplesResultConsumer consumer = pendingQueries.remove(query);
        if (consumer != null)
            consumer.handleSimilarSamplesResult(query.region, resultSampleRefs);
    }

    private List<SampleRef> flattenSampleRefs(Stream<List<SampleRef>> sampleRefs)
    {
        return sampleRefs.flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Turns the server reply into one SampleRef per similar event, leaving out this track's own
     * sample. Refs are grouped per sample in the server's order, which the LinkedHashMap keeps.
     */
    private List<SampleRef> extractSampleRefs(SimilarSamplesQuery query, SamplesWithSimilarCaseData model) {
        String queryChrom = query.region.getRegion().chromName();
        OrganismInfo queryOrganism = query.region.getOrganism();
        int queryChr = query.region.getRegion().chromosome();
        List<String> sampleNames = JavaConversions.seqAsJavaList(model.getSamples());
        LinkedHashMap<String, List<SampleRef>> sampleRefs = new LinkedHashMap<>(sampleNames.size());
        for(String s: sampleNames) {
            // The comparison is against sampleName, the track's sample, not the local sampleType
            // below, which belongs to the similar sample.
            if (!sampleName.equals(s)) {
                Option<SamplesWithSimilarCaseData.DataIterator> iterOption = model.getDataIterator(s);
                if (iterOption.isDefined()) {

                    SamplesWithSimilarCaseData.DataIterator dataIter = iterOption.get();
                    String sampleType = model.getSampleType(s);
                    Date processedDate = model.getProcessedDate(s);

                    Map<String, String> factors = JavaConversions.asJavaMap(model.getFactors(s));
                    String genderFactor = factors.get(DomainConstants$.MODULE$.SAMPLE_GENDER());

                    // Gender is shown only for X-chromosome queries (names ending in X or x). The
                    // male flag, though, is used on every chromosome to decide hemizygous naming.
                    String gender = queryChrom.endsWith("X") || queryChrom.endsWith("x") ? genderFactor : null ;
                    boolean isMale = Gender.gender(genderFactor) == Gender.Male ;

                    while (dataIter.hasNext())
                    {

                        SamplesWithSimilarCaseData.RegClsNotesData data = dataIter.next();
                        // The similar event is placed on the query's organism and chromosome,
                        // using the start, end and call from the server row.
                        ValuedRegion<Integer> similarValuedRegion = ValuedRegions.create(queryOrganism, queryChr, data.start(), data.end(), data.call());

                        boolean isHemizygous = HemizygousUtil.isHemizygousEvent(similarValuedRegion.getRegion(), isMale);

                        SampleRef ref = new SampleRef(s, factors, processedDate, sampleType, gender,
                                   similarValuedRegion,
                                getEventName(similarValuedRegion, isHemizygous),
                                data.classification(), data.notes());
                        // Starts a list on a sample's first event and appends each later event of
                        // that sample to it.
                        sampleRefs.putIfAbsent(s, new ArrayList<>());
                        sampleRefs.get(s).add(ref);
                    }
                }
            }
        }
        // With no result limit, every sample's events are returned.
        if (null == query.presentationParams.resultLimit) {
            return flattenSampleRefs(sampleRefs.values().stream());
        } else {
            // Entries are grouped per sample, so the limit counts samples, not events; a result
            // limit of 10 keeps at most the first 10 samples, with all of their events.
            int maxReturn = query.presentationParams.resultLimit;
            return flattenSampleRefs(sampleRefs.entrySet().stream().limit(maxReturn)
                    .map(e -> e.getValue()));
        }
    }
    /**
     * Reads the cache with the current option values and returns null when that query has not been
     * answered yet; it never starts a request.
     */
    public List<SampleRef> getCurrentSimilarSamples(ValuedRegion<Integer> eventRegion){
        SimilarSamplesQuery q = currentSimilarSamplesQuery(eventRegion);
        return similarSamplesCache.get(q);
    }

    private SimilarSamplesQuery currentSimilarSamplesQuery(ValuedRegion<Integer> eventRegion){
        SimilarSamplesQuery q = new SimilarSamplesQuery(eventRegion, similarCasesOptions.getSimilarityParams(),
                similarCasesOptions.getPresentationParams());
        return q;
    }

    /**
     * Each call builds a new scene from the current lists and replaces the old one. The tool layer
     * is put back on top and the label copied if a track is already attached.
     */
    void init(OrganismInfo organismInfo, int chr) {
        callsElement = new EventTrackElement(this, organismInfo, chr, containingSampleName, sampleName, sampleType, matchData, calls, mosaics, classifications, notes);
        setScene(callsElement);
        callsElement.addViewElementListener(new ViewElementListener() {
            @Override
            public void displayStateChanged(ViewElementChangedEvent evt) {
                updatePreferredSize();
            }
        });
        // setTrack may not have run yet; in that case it sets the label later.
        if (track != null) {
            callsElement.setTrackLabel(track.getTrackLabel());
        }
        setTopLayer(toolLayer);
        updatePreferredSize();
    }

    /**
     * The call is looked up to get its chromosome, since the controller identifies events by call
     * type, chromosome and index.
     */
    public void onEventClicked(int eventIndex) {
        ValuedRegion<?> call = calls.get(eventIndex);
        controller.selectEvent(getCallType(), call.chromosome(), eventIndex);

    }

    public CallDetails getEventDetail(int eventIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * The link handler receives the clicked sample's name, its similar event's region and this
     * track's call type.
     */
    public void onSampleClicked(int eventIndex, final EventTrackElement.SampleRefView sample) {
        sampleDrillDownViewCreator.getSampleLinkHandler().onLinkClicked(new SampleDrillDownWindow.SampleLink() {
            @Override
            public String getSampleName() { return sample.getName(); }

            @Override
            public ChromosomeRegion getRegion() { return sample.getCall().getRegion(); }

            @Override
            public CallDetails.CallType callType() { return getCallType(); }
        });
    }

    /**
     * Revalidates only when the computed size differs, so repeated view changes do not cause extra
     * layout passes; a repaint always follows.
     */
    public void updatePreferredSize() {
        if (getView() != null && getBounds() != null && callsElement != null) {
            Dimension pref = this.callsElement.getPreferredViewportSize(getView().global2display(), getView().displayRect());
            if (!pref.equals(getPreferredSize())) {
                setPreferredSize(pref);
                revalidate();
            }
            repaint();
        }
    }

    public boolean setIsOpen(boolean value) {
        boolean valueChanged = super.setIsOpen(value);
        if (!valueChanged) // child elements may still have changed, so refresh the track's size
            updatePreferredSize();
        return valueChanged;
    }


    /**
     * Copy-number tracks check probe midpoints and SNP tracks SNP midpoints; any other call type
     * leaves the buffer null and reports no data. An empty buffer also counts as no data.
     */
    protected boolean hasProbeData(int chr) {
        IntBuffer buf = null ;
        switch (getCallType()) {
            case CN:
                buf = getProbeOrSnpMidPoints(true, chr);
                break;
            case SNP:
                buf = getProbeOrSnpMidPoints(false, chr) ;
                break;
        }
        return buf != null && buf.limit() > 0 ;
    }

    /**
     * Returns null when the sample has no plot data or no values of the requested kind.
     */
    private IntBuffer getProbeOrSnpMidPoints(boolean cn, int chr) {
        SamplePlotData pd = sampleDrillDownViewCreator.getPlotData();
        if (pd == null)
            return null;
        SamplePlotData.GenomeValues gvs = cn ? pd.getCnValues() : pd.getSnpValues() ;
        return gvs == null ? null : gvs.getMidpoints(chr);
    }

    /**
     * Only copy-number and SNP calls have midpoints; any other call type throws.
     */
    protected int findClosestMidPoint(int chr, int bp) {
        switch (getCallType()) {
            case CN:
                return findClosestMidpointForType(true, chr, bp);
            case SNP:
                return findClosestMidpointForType(false, chr, bp);
            default:
                throw new IllegalStateException("Probes are not defined for " + getCallType());
        }
    }

    /**
     * Binary search requires the midpoints in ascending order. A miss gives the insertion point,
     * and the nearer neighbour wins, ties going left: for [100, 200, 300] a bp of 240 gives 200,
     * 250 gives 200, 50 gives 100 and 400 gives 300.
     */
    private int findClosestMidpointForType(boolean cn, int chr, int bp) {
        IntBuffer mpOfChrom = getProbeOrSnpMidPoints(cn, chr);

        int pos = Array.binarySearch(mpOfChrom, bp);
        if (pos >= 0)
            return mpOfChrom.get(pos);
        pos = -pos - 1;
        if (pos == 0)
            return mpOfChrom.get(0);
        else if (pos == mpOfChrom.limit())
            return mpOfChrom.get(mpOfChrom.limit() - 1);
        int left = mpOfChrom.get(pos - 1);
        int right = mpOfChrom.get(pos);
        return bp - left <= right - bp ? left : right;
    }

    /**
     * Offers the factor names of all selected sample types, without duplicates and sorted, as
     * radio items. The display-name factor is moved to the front and "Processed Date" put second;
     * the current display attribute is checked.
     */
    protected void showSimilarSampleViewPreferencesMenu() {

        List<SampleTypeModel> selectedTypes = similarCasesOptions.getEffectiveSelectedSampleTypes();
        String currentAttr = getDisplayAttribute() ;
        List<String> attrList = selectedTypes.stream().
                flatMap(st -> Arrays.stream(st.getFactorNames())).
                distinct().
                sorted(String::compareTo).
                collect(Collectors.toList());

        // Removing the display name before inserting it at index 0 keeps it from appearing twice.
        attrList.remove(DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
        attrList.add(0, DomainConstants$.MODULE$.SAMPLE_DISPLAY_NAME());
        attrList.add(1, "Processed Date");

        ScrollablePopupMenu menu = new ScrollablePopupMenu(20);
        ButtonGroup group = new ButtonGroup();

        // One shared listener serves every item, because each item's action command is its
        // attribute name.
        ActionListener displayAttrActionListener =
                event -> setDisplayAttribute(event.getActionCommand());

        attrList.forEach(attrName -> {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(attrName);
            menuItem.setActionCommand(attrName);
            menuItem.addActionListener(displayAttrActionListener);
            group.add(menuItem);
            if (attrName.equals(currentAttr)) {
                menuItem.setSelected(true);
            }
            menu.add(menuItem);
        });

        track.showPopupMenu(menu, 0, 0);

    }

    public String getDisplayAttribute(){
        return prefTree.getDisplayAttribute();
    }
    /**
     * Stores the attribute and notifies TRACKS preference listeners so the tracks can redraw with
     * it.
     */
    private void setDisplayAttribute(String attributeName){
        prefTree.setDisplayAttribute(attributeName);
        prefTree.notifyPreferencesChanged(EnumSet.of(PrefChangeCategory.TRACKS));
    }
    /**
     * The action gets sample, organism, permission and service context from the view creator, and
     * the call details are captured for callGetter. The item is disabled while the controller
     * reports a knowledge-base submission in progress.
     */
    protected JMenuItem makeKbButton(CallDetails callDetails, Trax trax){

        Action submitKbAction = new SubmitToKbAction(
                sampleDrillDownViewCreator.getSample(),
                sampleDrillDownViewCreator.getSampleTypeModel(),
                sampleDrillDownViewCreator.getOrganism(),
                sampleDrillDownViewCreator.getSampleInfo(),
                controller,
                sampleDrillDownViewCreator.getLockEditPrivs(),
                sampleDrillDownViewCreator.getHpoAccessor(),
                SwingUtilities.getWindowAncestor(trax),
                sampleDrillDownViewCreator.getSampleLinkHandler(),
                NexusUser.user().remoteKb(),
                sampleDrillDownViewCreator.getTracksController()) {
            @Override
            protected CallDetails callGetter() {
                return callDetails;
            }
        };

        JMenuItem submitToKb = new JMenuItem(submitKbAction);
        submitToKb.setEnabled(!controller.isKbSubmissinInProgress());
        return submitToKb ;
    }
    public HPOAccessor getAcc()
    {
        return sampleDrillDownViewCreator.getHpoAccessor() ;
    }
}
