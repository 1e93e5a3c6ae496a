/*
 * Draws the structural-variant events of one chromosome track and handles mouse interaction with
 * them. setEvents installs a new transformer and marks the layout dirty. doLayout and paint both
 * call updateEventViewsAndBounds, which rebuilds the event views and bounding box only when the
 * events changed or the zoom, open state, view x or view width differ from the last layout. paint
 * draws each view in open or closed form and passes new bounds to the parent track's preferred
 * size. Mouse handlers hit-test the cached view list to jump to a paired break end, select an
 * event, show a copy/browse popup, or switch the cursor and hover highlight.
 */
package bd.nexus.view.cn.drilldown.elements.sv;

import bd.domainentities.core.Sample;
import bd.nexus.access.AccessBrowse;
import bd.nexus.datatype.OgmAttributes;
import bd.nexus.io.bionano.sv.BnSvInfo;
import bd.nexus.view.cn.drilldown.SampleReviewUtils;
import bd.nexus.view.cn.drilldown.elements.ViewElementLayoutAdapter;
import bd.nexus.view.cn.drilldown.tracks.SvEventTrack;
import bd.nexus.view.sv.callmodel.SvBreakEndDetails;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;
import bd.uiutil.UIResources;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * @nexus.view This class goes through and draws each of the SV events visible on screen.
 */
public class SvTrackElement extends ViewElementAdapter<Void> implements ViewElementLayoutAdapter {
    private final SvEventTrack parentTrack;
    private final Trax trax;
    private final OrganismInfo organism;
    private final Rectangle2D bounds = new Rectangle2D.Double();
    /**
     * Replaced by setEvents; it starts with an empty event map, so a layout done before any events
     * are set yields no views.
     */
    private SvEventTrackViewTransformer eventTransformer;
    /**
     * Seeded from the parent track's font so doLayout can lay out before the first paint, then
     * replaced on each paint by the metrics of the track font preference.
     */
    private FontMetrics cachedFontMetrics;
    private boolean eventsDirty;
    /**
     * Snapshot of the inputs to the last layout; isViewDirty compares the current inputs against
     * these fields to decide whether a rebuild is needed.
     */
    private boolean prevOpen;
    private AffineTransform prevZoom;
    private int prevViewX;
    private int prevViewW;
    /**
     * Aggregate hover state from the last mouse move, kept so a repaint happens only when it
     * flips.
     */
    private boolean prevHover = false;
    /**
     * Views produced by the last layout; it starts empty, so the mouse handlers and findEventView
     * work before the first paint and simply find nothing.
     */
    private List<SvEventView> currentEventViews;

    public SvTrackElement (SvEventTrack parentTrack, OrganismInfo organism, Trax trax) {
        currentEventViews = Collections.emptyList();
        eventTransformer = new SvEventTrackViewTransformer(Collections.emptyMap(), "");
        this.parentTrack = parentTrack;
        this.trax = trax;
        this.organism = organism;
        this.cachedFontMetrics = parentTrack.getFontMetrics(parentTrack.getFont());
        this.eventsDirty = true;
    }

    @Override
    public void doLayout (final AffineTransform global2view, final Rectangle viewRegion) {
        // Layout is skipped when there is no current location, since the transformer lays events
        // out against that location.
        if (trax.getCurrentLocation() == null) {
            //nothing to do
        } else if (updateEventViewsAndBounds(global2view, viewRegion)) {
            // Keep the view dirty so paint lays out again with the refreshed font metrics and
            // updates the parent's preferred size.
            eventsDirty = true;
        }
    }

    @Override
    public Rectangle2D boundingBox () {
        // Returns the live rectangle, which each layout mutates in place, so a caller holding it
        // sees later changes.
        return bounds;
    }

    @Override
    public void paint (final Graphics2D g, final AffineTransform global2view, final Rectangle viewRegion, final Rectangle updateRegion) {
        g.setRenderingHint (RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint (RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint (RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint (RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        // The font is set before the metrics are read so the cached metrics match the font the
        // labels are drawn in; the layout that follows uses them.
        g.setFont(UIResources.getTrackFontPref());
        cachedFontMetrics = g.getFontMetrics ();

        // Layout runs before drawing so the views match this call's transform and region; its
        // result decides whether the parent must be resized.
        boolean layoutChanged = updateEventViewsAndBounds(global2view, viewRegion);
        for (SvEventView svEvent: currentEventViews) {
            if (parentTrack.isOpen()) {
                svEvent.paintSvEvent(g);
            } else {
                svEvent.paintClosed(g);
            }
        }
        // Resizing only after a rebuild avoids pushing the same preferred size to the parent on
        // every repaint.
        if (layoutChanged) {
            parentTrack.updatePreferredSize(bounds);
        }
    }

    /**
     * Linear search by table model index; the result is empty when that event produced no view in
     * the current layout.
     */
    public Optional<SvEventView> findEventView (final int tableModelIndex) {
        for (SvEventView ev: currentEventViews) {
            if (ev.tableModelIndex == tableModelIndex) {
                return Optional.of(ev);
            }
        }
        return Optional.empty();
    }

    @Override
    public void mousePressed(ContinuousMouseEvent event){
        // A closed track ignores presses. On a right click, the first view under the point gets a
        // popup built with its smap id read through the vendor-info visitor. A right click on
        // empty space does nothing, and right clicks never select.
        if (parentTrack.isOpen()) {
            if (event.isRightClick()) {
                for (SvEventView e : currentEventViews) {
                    if (e.isPointOnEvent(event.screenX(), event.screenY())) {
                        //is an event, break, right click
                        String smapId = e.event.acceptVendorInfoVisitor(BnSvInfo::getSmapId);
                        handleRightClick(smapId, e.event.getRegions());
                        return;
                    }
                }
                return;
            }
            // On a left press, a view whose paired break end lies off screen navigates there and
            // is not selected. The loop goes on through the rest of the list, so more than one
            // view can act on a single press.
            for (SvEventView e : currentEventViews) {
                Optional<ChromosomeRegion> pairedBndOpt = getPairedBndReg(e, event.screenX(), event.screenY());
                if (pairedBndOpt.isPresent()) {
                    ChromosomeRegion pairedReg = pairedBndOpt.get();
                    trax.goToRegion(pairedReg, true);
                    continue;
                }
                if (e.isPointOnEvent(event.screenX(), event.screenY())) {
                    parentTrack.eventSelected(e);
                }
            }
        }
    }

    @Override
    public void mouseMoved(ContinuousMouseEvent event){
        // Hover is updated before the cursor is chosen because updateHoverLabel changes the hover
        // state of each view.
        boolean isOverLabel = updateHoverOverEventLabel(event);
        if (pointHasPairedReg(event) || isOverLabel) {
            parentTrack.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            parentTrack.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        // The repaint happens only when the aggregate hover state changes, not on every mouse
        // move.
        if (prevHover != isOverLabel) {
            parentTrack.hardRepaint();
            prevHover = isOverLabel;
        }
    }

    /**
     * Returns the paired break end's confidence region only when the pair's position lies outside
     * the current view, so clicking an end whose partner is already visible does not navigate.
     */
    private Optional<ChromosomeRegion> getPairedBndReg (SvEventView e, int screenX, int screenY) {
        Optional<SvBreakEndDetails> pairedBndOpt = e.getPairedBndToClicked (screenX, screenY);
        if (pairedBndOpt.isPresent()) {
            SvBreakEndDetails pairedBnd = pairedBndOpt.get();
            ChromosomeRegion pairedReg = pairedBnd.getConfidenceRegion();
            ChromosomeRegion currentViewRegion = trax.getCurrentLocation();
            if (!currentViewRegion.containsPoint(pairedReg.chromosome(), pairedBnd.getPos())) {
                return Optional.of(pairedReg);
            }
        }
        return Optional.empty();
    }

    /**
     * This does not stop at the first hit, because every view must update its own hover label
     * state.
     */
    private boolean updateHoverOverEventLabel(ContinuousMouseEvent mouseEvent) {
        boolean foundHover = false;
        for (SvEventView e : currentEventViews) {
            boolean eventHover = e.updateHoverLabel(mouseEvent.screenX(), mouseEvent.screenY());
            if (eventHover) {
                foundHover = true;
            }
        }
        return foundHover;
    }

    private boolean pointHasPairedReg(ContinuousMouseEvent event) {
        for (SvEventView e : currentEventViews) {
            if (getPairedBndReg(e, event.screenX(), event.screenY()).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the popup: one copy item per region, an Access item when access support is on and the
     * job id is not blank, then one radio item per region for each configured region base.
     */
    private void handleRightClick (String smapId, List<ChromosomeRegion> regions) {
        Map<String, String> regionBases = organism.getRegionBasesAsMap ();
        JPopupMenu menu = new JPopupMenu();

        for(final ChromosomeRegion region: regions) {
            // The region is appended only when the event has more than one region. For example,
            // two regions give two items, each "Copy Location " followed by that region's string,
            // while a single region gives just "Copy Location".
            String itemName = getRegionSpecificLabel(regions.size() > 1, "Copy Location", region);
            JMenuItem copyLocation = new JMenuItem(itemName);
            copyLocation.addActionListener(e -> {
                StringSelection selection = new StringSelection(region.toString());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(selection, selection);
            });
            menu.add(copyLocation);
        }
        JMenu linkMenu = new JMenu("Browse Region");
        ButtonGroup bg = new ButtonGroup();
        Sample sample = parentTrack.getSample();
        String jobpk = sample.factorValue(OgmAttributes.JOB_ID());

        if (AccessBrowse.getAccessPrefs().isAccessSupport() && !jobpk.trim().equals("")) {
            JRadioButtonMenuItem accessItem = new JRadioButtonMenuItem("Access...");
            accessItem.addActionListener(e-> AccessBrowse.browseSmapId(
                AccessBrowse.getAccessPrefs(),
                jobpk,
                smapId));
            linkMenu.add (accessItem);
            linkMenu.addSeparator();
        }
        for (Map.Entry <String,String> ent: regionBases.entrySet()) {
            for (final ChromosomeRegion region: regions) {
                String linkLabel = getRegionSpecificLabel(regions.size() > 1, ent.getKey(), region);
                String baseUrl = ent.getValue();
                String regionCompleteUrl = SampleReviewUtils.getRegionCompleteURL(
                    region,
                    baseUrl);

                JRadioButtonMenuItem item = new JRadioButtonMenuItem(linkLabel+"...");
                item.addActionListener (e -> SampleReviewUtils.displayURL(regionCompleteUrl));
                // The item whose base URL equals the track's default region base starts selected.
                // The shared ButtonGroup keeps at most one item selected.
                item.setSelected(parentTrack.getDefaultRegionBase().equals(baseUrl));
                bg.add (item);
                linkMenu.add (item);
            }
        }
        // The browse submenu is attached only when region bases exist, so with an empty map the
        // Access item is not shown either.
        if (regionBases.size() > 0) {
            menu.add(linkMenu);
        }
        parentTrack.getTrack().showPopupMenu(menu, 0, 0);
    }

    private String getRegionSpecificLabel (boolean shouldAddRegion, String label, ChromosomeRegion region) {
        if (shouldAddRegion) {
            return label + " " + region.toString();
        } else {
            return label;
        }
    }

    /**
     * Only a new transformer is stored here; the views are rebuilt on the next doLayout or paint
     * because eventsDirty is set.
     */
    public void setEvents (final Map<Integer, SvEventDetails> chromEvents, final String chromName) {
        this.eventTransformer = new SvEventTrackViewTransformer(chromEvents, chromName);
        eventsDirty = true;
    }

    /**
     * Records the current inputs as the new snapshot, then rebuilds the views. The bounds span the
     * view region horizontally, and their height comes from the transformer's maximum stack level
     * count plus the event padding. Returns true only when a rebuild happened.
     */
    private boolean updateEventViewsAndBounds(AffineTransform global2view, Rectangle viewRegion) {
        if (isViewDirty(global2view, viewRegion)) {
            prevZoom = global2view;
            prevOpen = parentTrack.isOpen();
            eventsDirty = false;
            prevViewX = viewRegion.x;
            prevViewW = viewRegion.width;

            currentEventViews = eventTransformer.transformAndLayoutEvents (global2view, cachedFontMetrics, viewRegion, trax.getCurrentLocation(), parentTrack.isOpen());
            // 27 px per stack level plus a 7 px top margin
            int boundsHeight = SvEventTrackViewTransformer.LVL_HEIGHT * eventTransformer.getMaxStackLevels() + SvEventView.EVENT_Y_PAD;
            bounds.setRect(viewRegion.x, viewRegion.y, viewRegion.width, boundsHeight);
            return true;
        } else {
            return false;
        }
    }

    /**
     * prevZoom is null until the first layout, so equals fails and the first call is always dirty.
     * viewRegion y and height are not compared, so a vertical change alone does not trigger a
     * rebuild.
     */
    private boolean isViewDirty(AffineTransform viewTransform, Rectangle viewRegion) {
        return eventsDirty ||
            !viewTransform.equals(prevZoom) ||
            parentTrack.isOpen() != prevOpen ||
            viewRegion.x != prevViewX ||
            viewRegion.width != prevViewW
            ;
    }
}
