/*
 * Swing panel that plots aggregate and profile tracks (CNV and AOH) against one genome coordinate
 * axis, with gene and DGV reference tracks and a region search box. layoutMainContent builds the
 * panel from top to bottom: a location row, any subclass tracks, the gene and DGV rows, then a
 * scrollable column of aggregate rows with a height slider under it. Every view registers with a
 * single ViewZoomCoordinator, so they all share one genome interval. Its change listener rewrites
 * the search text and shows, hides or refills the reference tracks. selectionChanged rebuilds the
 * aggregate rows from viewLayout, either from cached data, by joining a load already running, or
 * by starting a ProfileDataLoadWorker, and each finished row counts down through dataManager.
 * organism, dgvData and regionSearchService must be set, and makeHeaderMenu called, before these
 * paths run, because they read those fields and the chooser and search field it creates.
 */
package bd.nexus.view.profileview;

import bd.common.util.StringUtil;
import bd.dbentities.core.DataStore;
import bd.domainentities.core.SampleAggregateQuery;
import bd.domainentities.core.SampleType;
import bd.kb.RemoteKb;
import bd.kb.domain.ApprovalStatus;
import bd.nexus.view.ViewLocationPanel;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.callmodel.CompilationIcon;
import bd.nexus.view.cn.drilldown.tracks.GeneTranscriptTrack;
import bd.nexus.view.profileview.label.AbstractAggregateProfileLabel;
import bd.nexus.view.profileview.label.AggregateProfileBasicLabel;
import bd.nexus.view.profileview.label.AggregateProfileTrackLabel;
import bd.nexus.view.profileview.loading.AggregateProfileBGRFileLoader;
import bd.nexus.view.profileview.loading.PreloadedProfileLoader;
import bd.nexus.view.profileview.selection.FileProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifier;
import bd.nexus.view.profileview.selection.ProfileIdentifierPredicate;
import bd.nexus.view.profileview.selection.ProfileTrackIdentifier;
import bd.uiutil.BdProgresslessWorker;
import bd.uiutil.UIShapes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.AnnotatedRegions;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.AggregateViewElement;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.nexus.ui.SNPAggregateViewElement;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;
import legacy.bd.ui.continuous.BasicYAxisBorder;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

import net.miginfocom.swing.MigLayout;

import scala.collection.JavaConversions;
import scala.collection.Seq;

public abstract class AbstractProfileViewPanel extends JPanel {
    /**
     * Passed to every profile view's BasicYAxisBorder as the tick spacing argument.
     */
    private static final int APROX_PIX_Y_TIC = 20;
    /**
     * Width in pixels reserved on the left of each row for the y-axis; the tooltip function
     * returns null for any pointer whose screen x is below it.
     */
    private static final int LEFT_INS = 54;
    /**
     * Only the left inset is non-zero, so axis borders and offset borders shift content right by
     * LEFT_INS and leave the other sides flush.
     */
    private static final Insets BORDER_INS = new Insets(0, LEFT_INS, 0, 0);
    // Largest visible genome span at which the enhancement tracks are shown opened
    private static final double OPEN_ENHANCEMENTS_AT_ZOOM = 50000000;
    /**
     * Formats tooltip percentages: for example 25.0 gives "25.0" and 33.333 gives "33.33", since
     * at least one and at most two fraction digits are printed.
     */
    private static final DecimalFormat DF = new DecimalFormat("##0.0#");
    /**
     * Empty border with the same insets as the y-axis border, so the location, gene and DGV tracks
     * start at the same x as the aggregate plots and genome positions line up vertically.
     */
    protected static final Border OFFSET_BORDER = BorderFactory.createEmptyBorder(AbstractProfileViewPanel.BORDER_INS.top, AbstractProfileViewPanel.BORDER_INS.left, AbstractProfileViewPanel.BORDER_INS.bottom, AbstractProfileViewPanel.BORDER_INS.right);
    /**
     * MigLayout component constraints for header controls; the fixed height of 24 pixels matches
     * the search field added in makeHeaderMenu.
     */
    protected static final String HEADER_H_CONSTRAINT = "height 24!";
    protected static final String HEADER_CONSTRAINT = "height 24!, width 16!";
    protected OrganismInfo organism;
    private JTextField regionSearchField;
    protected RegionSearchService regionSearchService;
    protected MigLayout layoutMan;
    private MigLayout aggLayout;
    protected JPanel aggPanel;
    private ProfileGeneTranscriptTrack geneTrack;
    private JScrollBar geneScrollBar;
    private ProfileRowPanel<AbstractAggregateProfileLabel> geneRow;
    private ProfileViewResizingBar geneResizeBar;
    private DGVProfileTrack dgvTrack;
    protected ValuedGenome<AnnotatedRegions.RegionData> dgvData;
    private JScrollBar dgvScrollBar;
    private ProfileRowPanel<AbstractAggregateProfileLabel> dgvRow;
    private ProfileViewResizingBar dgvResizeBar;
    /**
     * Range 10 to 200 with 100 as the default; its value is handed to rescaleHeight on every
     * aggregate resize bar, and addAggregateTrack resets it to 100 whenever a row is added.
     */
    private final JSlider aggregateRowHeightSlider;
    /**
     * Shared across selection changes; holds cached entries and running load workers per
     * ProfileIdentifier, and its notLoading state decides when the chooser is re-enabled.
     */
    protected final ProfileViewDataManager dataManager = new ProfileViewDataManager();
    private ViewZoomCoordinator zoomCoordinator;
    /**
     * Insertion-ordered map from each aggregate row's label to its row; clearAggs and
     * removeAggregateRow use it to detach rows and their dialog listeners.
     */
    protected LinkedHashMap<AggregateProfileTrackLabel, ProfileTrackRowPanel> aggTrackComps;
    /**
     * One bar per aggregate row, keyed by the same label as aggTrackComps; the gene and DGV bars
     * are held in their own fields and are not in this map.
     */
    protected Map<AbstractAggregateProfileLabel, ProfileViewResizingBar> resizeBars;
    protected KbProfileDialogManager kbDialogManager;
    protected AggregateProfileViewSetting viewLayout;
    protected JButton chooser;
    /**
     * Indices of the chromosomes whose genes and DGV regions are currently loaded into the
     * reference tracks; the same set in view skips a rebuild, and a different one triggers it.
     */
    private final Set<Integer> showingEnhancementChr;
    protected final SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    protected final DataStore systemDataStore;
    protected final DataStore userDataStore;
    protected final RemoteKb remoteKb;

    /**
     * Stores only collaborators and empty containers; organism, dgvData and regionSearchService
     * are not assigned here and must be set before layoutMainContent, which reads them.
     */
    public AbstractProfileViewPanel(SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, DataStore systemDataStore,
            DataStore userDataStore, RemoteKb remoteKb) {
        this.systemDataStore = systemDataStore;
        this.userDataStore = userDataStore;
        this.remoteKb = remoteKb;
        viewLayout = new AggregateProfileViewSetting();
        aggTrackComps = new LinkedHashMap<>();
        resizeBars = new HashMap<>();
        kbDialogManager = new KbProfileDialogManager();
        aggregateRowHeightSlider = new JSlider(10, 200, 100);
        showingEnhancementChr = new HashSet<>();
        this.sampleLinkHandler = sampleLinkHandler;
    }

    /**
     * Builds the top ruler row from the organism's chromosomes and boundaries, offset like the
     * other tracks so its scale matches theirs.
     */
    private ViewLocationPanel initLocationRow() {
        ChromosomeInfo[] chromosomes = organism.chromosomes();
        MarkModel markModel = new MarkModel();
        GenomeBackgroundElement genomeBackgroundElement = new GenomeBackgroundElement(organism, markModel, false);
        ViewLocationPanel locationPanel = new ViewLocationPanel(chromosomes, organism.boundaries(), genomeBackgroundElement, false);
        locationPanel.setOpaque(false);
        locationPanel.setBorder(OFFSET_BORDER);
        return locationPanel;
    }

    /**
     * Must run after makeEnhancementTracks, because it registers the gene and DGV views; with
     * those fields still null, the getView calls would throw NullPointerException.
     */
    private void setupZoomCoordinator(ViewLocationPanel locationPanel) {
        this.zoomCoordinator = this.setupTools(locationPanel);
        this.zoomCoordinator.addView(locationPanel.getView());
        this.zoomCoordinator.addView(this.geneTrack.getView());
        this.zoomCoordinator.addView(this.dgvTrack.getView());
        ChangeListener zoomChangeListener = this.getZoomChangeListener(this.geneTrack, this.dgvTrack);
        this.zoomCoordinator.addChangeListener(zoomChangeListener);
    }

    /**
     * The coordinator spans the whole genome length; the location panel's tools drive its interval
     * model, and this panel is repainted when the interval changes.
     */
    private ViewZoomCoordinator setupTools(ViewLocationPanel locationPanel) {
        ViewZoomCoordinator zoomCoordinator = new ViewZoomCoordinator(this.organism.genomeSize());
        locationPanel.setupToolManager(zoomCoordinator.getIntervalModel());
        zoomCoordinator.addRepaintComponent(this);
        return zoomCoordinator;
    }

    /**
     * Each wheel notch moves the bar by scrollSpeed units, so with speed 5 a rotation of -2 lowers
     * the value by 10; the scroll bar's model keeps the value within its range.
     */
    private MouseWheelListener createScrollForwarder(int scrollSpeed, JScrollBar scrollBar) {
        return new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * scrollSpeed);
            }
        };
    }

    /**
     * The viewport and the vertical scroll bar of the returned pane are later added as separate
     * cells by addAggregateProfileComponent, so the pane itself is never placed in a layout.
     */
    private JScrollPane createScrollableProfileSection() {
        this.aggLayout = new MigLayout("ins 0, gap 0, fillx");
        this.aggPanel = new JPanel(this.aggLayout);
        this.aggPanel.setOpaque(false);
        // The placeholder label is added here, before any selection exists; clearAggs removes it
        // together with the rows through removeAll.
        this.layoutEmptySelection();
        JScrollPane profileScroller = new JScrollPane(this.aggPanel);
        profileScroller.setOpaque(false);
        profileScroller.getViewport().setOpaque(false);
        profileScroller.getVerticalScrollBar().setOpaque(false);
        return profileScroller;
    }

    /**
     * Rebuilds every aggregate row from viewLayout. Each selection first gets an empty placeholder
     * row, which data fills later or removePlaceholder takes away. A failed selection is recorded
     * and the loop goes on, so one bad selection does not stop the others. All errors are thrown
     * together at the end as one CompletionException.
     */
    protected void selectionChanged() {
        this.clearAggs();
        if (this.viewLayout.size() == 0) {
            // With nothing selected, only the placeholder is shown, and the finished hook runs at
            // once because no load will ever count down.
            this.layoutEmptySelection();
            this.dataManager.flushUnused(this.viewLayout);
            this.finishedLoadingSelections();
        } else {
            // Disabled so the selection cannot change while rows are being built; it is enabled
            // again at the end of the loop if nothing is loading, or later by
            // countdownLoadedTrack.
            this.chooser.setEnabled(false);
            Set<String> errs = new HashSet<>();
            for (ProfileTrackIdentifier selection : this.viewLayout.asList()) {
                try {
                    ProfileTrackRowPanel row = this.layoutAggregateSelection(selection);
                    // Cached data is laid out straight away, and addAggregateEntry also performs
                    // this selection's countdown.
                    if (this.dataManager.isCached(selection.getProfileIdentifier())) {
                        this.addAggregateEntry(selection, this.dataManager.getData(selection.getProfileIdentifier()), row);
                        continue;
                    }
                    // A worker for the same profile is already running, for example from an
                    // earlier selection change, so another listener is added for this row instead
                    // of starting a second load.
                    if (this.dataManager.isLoading(selection.getProfileIdentifier())) {
                        this.dataManager.getLoadingWorker(selection.getProfileIdentifier()).addLoadListener(this.getLoadListener(selection, row));
                        continue;
                    }
                    ProfileDataLoadWorker.ProfileLoadListener listener = this.getLoadListener(selection, row);
                    this.dataManager.beginLoading(new ProfileDataLoadWorker(selection.getProfileIdentifier(), listener, this.dataManager, systemDataStore, organism));
                } catch (CompletionException e) {
                    errs.add(e.getMessage());
                    // Counts the failed selection down as well, so it cannot leave the chooser
                    // disabled when it was the only one still pending.
                    this.countdownLoadedTrack(selection.getProfileIdentifier());
                }
            }

            this.dataManager.flushUnused(this.viewLayout);
            // The chooser stays disabled while any worker started above is still running; the last
            // completed load enables it in countdownLoadedTrack.
            this.chooser.setEnabled(this.dataManager.notLoading());
            if (!errs.isEmpty()) {
                // errs is a Set, so two SeqVar selections produce their shared message only once
                // in the newline-joined text.
                String msgList = StringUtil.separate(errs, "\n");
                throw new CompletionException(msgList);
            }
        }
    }

    private void layoutEmptySelection() {
        this.aggPanel.add(new JLabel("No Aggregate or Profile tracks selected."), "align center");
        this.aggPanel.revalidate();
        this.aggPanel.repaint();
    }

    /**
     * Only CNV and AOH selections get a row. SEQVAR and any other type throw a
     * CompletionException, which selectionChanged collects without adding a row.
     */
    private ProfileTrackRowPanel layoutAggregateSelection(ProfileTrackIdentifier selection) throws CompletionException {
        if (selection.getType() == ProfileEventType.CNV || selection.getType() == ProfileEventType.AOH) {
            ProfileTrackRowPanel row = this.addAggregateTrack(selection);
            this.aggPanel.revalidate();
            this.aggPanel.repaint();
            return row;
        } else if (selection.getType() == ProfileEventType.SEQVAR) {
            throw new CompletionException("Viewing SeqVar aggregates is not available yet.");
        } else {
            throw new CompletionException("Unexpected data type selection: " + selection.getClass() + " - " + selection.getProfileIdentifier().getName() + ":" + selection.getType().getDisplayString());
        }
    }

    /**
     * Creates the row with a null scene; addAggregateData supplies the viewer once data arrives.
     * The row's resize bar is added directly after it, and the label is registered with
     * kbDialogManager until clearAggs or removeAggregateRow unregisters it.
     */
    protected ProfileTrackRowPanel addAggregateTrack(AggregateProfileTrackLabel label) {
        // Resetting the slider to 100 means rows added later start from the same vertical scale as
        // those already present.
        this.aggregateRowHeightSlider.setValue(100);
        ProfileTrackRowPanel row = new ProfileTrackRowPanel(label, null, 100, "growx, wrap");
        this.aggPanel.add(row, row.makeFullConstraint());
        this.kbDialogManager.addDialogStateListener(label);
        this.aggTrackComps.put(label, row);
        ProfileViewResizingBar bar = new ProfileViewResizingBar(row, this.aggLayout, this.aggPanel);
        this.aggPanel.add(bar, bar.makeMigConstraints());
        this.resizeBars.put(label, bar);
        return row;
    }

    protected ProfileTrackRowPanel addAggregateTrack(ProfileTrackIdentifier selection) {
        AggregateProfileTrackLabel trackLabel = new AggregateProfileTrackLabel(selection, this.viewLayout, this.organism, this.sampleLinkHandler, this.kbDialogManager);
        // initComps has to run before the label is handed to the row, which displays it.
        trackLabel.initComps();
        return this.addAggregateTrack(trackLabel);
    }

    /**
     * Binds the viewer to the shared zoom tools and interval, adds Ctrl+wheel vertical zoom, and
     * only then puts the viewer into the placeholder row together with its metadata.
     */
    protected void addAggregateData(ProfileTrackRowPanel row, ViewerPanel viewerPanel, AggregateProfileEntry loadedEntry) {
        ViewZoomCoordinator.setupZoomToolManager(this.zoomCoordinator.getIntervalModel(), viewerPanel);
        viewerPanel.addMouseWheelListener((e) -> {
            if (e.isControlDown()) {
                SettableView v = viewerPanel.getView();
                Rectangle2D viewRect = v.globalRect();
                int rot = e.getWheelRotation();
                // Each wheel notch changes the visible y-span by 0.1 world units in the direction
                // of the rotation.
                double increment = 0.1D * (double) rot;
                // AOH views are anchored at 0 and extend downward: for a view height of 0.5 and
                // one notch (rot = 1), newHi = 0.5 + 0.05 = 0.55, so the range becomes 0 to -0.55.
                // Heights of 0.05 or less, and of 1.1 or more, are ignored.
                if (row.getLabelKey().getSelectedType() == ProfileEventType.AOH) {
                    double newHi = Math.abs(viewRect.getHeight()) + increment / 2.0D;
                    if (Math.abs(newHi) > 0.05D && Math.abs(newHi) < 1.1D) {
                        viewerPanel.getView().setGlobalYRange(0.0D, -newHi);
                    }
                } else {
                    // CNV views stay centred: for a view height of 1.0 and rot = 1, the
                    // half-height is (1.0 - 0.1) / 2 = 0.45, so the range becomes centerY ± 0.45,
                    // within the same 0.05 to 1.1 limits.
                    double centerY = viewRect.getCenterY();
                    double desiredHeightHalf = (viewRect.getHeight() - increment) / 2.0D;
                    if (Math.abs(desiredHeightHalf) > 0.05D && Math.abs(desiredHeightHalf) < 1.1D) {
                        viewerPanel.getView().setGlobalYRange(centerY - desiredHeightHalf, centerY + desiredHeightHalf);
                    }
                }
            } else {
                // Plain wheel events are passed on to aggPanel, whose scroll forwarder scrolls the
                // whole column instead of the viewer consuming the event.
                aggPanel.dispatchEvent(e);
            }

        });
        // Registering the view with the coordinator makes this row follow the shared horizontal
        // zoom with the other tracks.
        this.zoomCoordinator.addView(viewerPanel.getView());
        row.updateMetaData(loadedEntry);
        row.setScene(viewerPanel);
    }

    /**
     * Detaches every aggregate row and bar from the layout, unregisters the labels' dialog
     * listeners and frees the bars' mouse listeners, then removeAll also drops the placeholder
     * label.
     */
    protected void clearAggs() {
        for (Map.Entry<AggregateProfileTrackLabel, ProfileTrackRowPanel> entry : this.aggTrackComps.entrySet()) {
            this.aggLayout.removeLayoutComponent(entry.getValue());
            this.kbDialogManager.removeDialogStateListener(entry.getKey());
        }

        this.aggTrackComps.clear();
        for (ProfileViewResizingBar bar : this.resizeBars.values()) {
            bar.freeMouseListener();
            this.aggLayout.removeLayoutComponent(bar);
        }

        this.resizeBars.clear();
        this.aggPanel.removeAll();
    }

    /**
     * Removes a single row and its bar. The bar may already be gone when the row was discarded
     * by an earlier clearAggs.
     */
    protected void removeAggregateRow(ProfileTrackRowPanel row) {
        this.aggLayout.removeLayoutComponent(row);
        this.aggTrackComps.remove(row.getLabelKey());
        this.kbDialogManager.removeDialogStateListener(row.getLabelKey());
        // The bar is looked up before its key is removed, because the same label key is used in
        // both maps.
        ProfileViewResizingBar bar = this.resizeBars.get(row.getLabelKey());
        if (bar != null) {
            bar.freeMouseListener();
            this.aggLayout.removeLayoutComponent(bar);
        }
        this.resizeBars.remove(row.getLabelKey());
        this.aggPanel.remove(row);
        if (bar != null) {
            this.aggPanel.remove(bar);
        }
    }

    /**
     * Laying out data also counts as one finished load for that profile, for cached and freshly
     * loaded entries alike.
     */
    private void addAggregateEntry(ProfileTrackIdentifier sel, AggregateProfileEntry value, ProfileTrackRowPanel row) {
        this.layoutAggregateData(sel.getType(), row, value);
        this.countdownLoadedTrack(sel.getProfileIdentifier());
    }

    /**
     * Called once per selection whether it was cached, loaded, empty, failed or rejected. When
     * dataManager reports nothing loading, the chooser is enabled again and the
     * finishedLoadingSelections hook runs.
     */
    private void countdownLoadedTrack(ProfileIdentifier id) {
        this.dataManager.removeLoading(id);
        if (this.dataManager.notLoading()) {
            this.chooser.setEnabled(true);
            this.finishedLoadingSelections();
        }

    }

    /**
     * CNV data becomes a symmetric copy-number view and AOH data a downward SNP view. Other types
     * throw IllegalArgumentException, although layoutAggregateSelection only creates rows for
     * these two types.
     */
    private void layoutAggregateData(ProfileEventType type, ProfileTrackRowPanel row, AggregateProfileEntry entry) {
        ViewerPanel viewerPanel;
        switch (type) {
            case CNV:
                viewerPanel = this.makeCnProfileView(entry.getAggData(type));
                break;
            case AOH:
                viewerPanel = this.makeSnpProfileView(entry.getAggData(type));
                break;
            default:
                throw new IllegalArgumentException("Unexpected data type selection: " + type.displayString);
        }
        this.addAggregateData(row, viewerPanel, entry);
        this.aggPanel.revalidate();
        this.aggPanel.repaint();
    }

    /**
     * The null check covers change events that arrive while zoomCoordinator is still unset. Each
     * change rewrites the search field with the formatted low–high range and refreshes the
     * reference tracks.
     */
    private ChangeListener getZoomChangeListener(final GeneTranscriptTrack transcriptTrack, final DGVProfileTrack dgvProfileTrack) {
        return e -> {
            if (this.zoomCoordinator != null) {
                String text = this.regionSearchService.genomeRangeToString(this.zoomCoordinator.getLow(), this.zoomCoordinator.getHigh());
                this.regionSearchField.setText(text);
                this.updateGeneTrackAndDGVOnZoom(transcriptTrack, dgvProfileTrack);
            }

        };
    }

    private void makeEnhancementTracks() {
        this.geneTrack = this.makeGeneTranscriptTrack();
        this.dgvTrack = this.makeDGVTrack();
    }

    /**
     * Starts with an empty gene list; setEnhancementChr fills it once the view narrows to one or
     * two chromosomes.
     */
    private ProfileGeneTranscriptTrack makeGeneTranscriptTrack() {
        ProfileGeneTranscriptTrack viewerPanel = new ProfileGeneTranscriptTrack(this.organism);
        viewerPanel.setGenes(DefaultValuedRegionListBuilder.emptyRegionList(this.organism));
        viewerPanel.setBorder(OFFSET_BORDER);
        return viewerPanel;
    }

    /**
     * Built from the genome build and the dgvData supplied before layout; its text is switched
     * off.
     */
    private DGVProfileTrack makeDGVTrack() {
        DGVProfileTrack viewer = new DGVProfileTrack(this.organism.build(), this.dgvData);
        viewer.setShowText(false);
        viewer.setBorder(OFFSET_BORDER);
        return viewer;
    }

    /**
     * The initial CN range comes from the largest copy-number magnitude relative to the sample
     * count; see getInitialYRange.
     */
    private ViewerPanel makeCnProfileView(ProfileAggregate agg) {
        AggregateViewElement aggView = new AggregateViewElement(agg);
        double prefRange = this.getInitialYRange(agg.getMaxCnMag(), agg.count);
        return this.makeProfileView(aggView, agg, false, prefRange);
    }

    private ViewerPanel makeSnpProfileView(ProfileAggregate agg) {
        SNPAggregateViewElement snpAggView = new SNPAggregateViewElement(agg);
        double prefRange = getInitialYRange(agg.getMaxAohMag(), agg.count);
        return this.makeProfileView(snpAggView, agg, true, prefRange);
    }

    /**
     * Stacks the genome background, the aggregate element, a thin line at y = 0 and thicker lines
     * at ±0.5 into one scene. CNV views start with a range of initRange to -initRange; SNP views
     * start at 0 to -initRange.
     */
    private ViewerPanel makeProfileView(GenomeChromosomeViewElementAdapter aggView, ProfileAggregate agg, boolean snp, double initRange) {
        List<ViewElement> views = new ArrayList<>();
        views.add(this.makeBackground());
        views.add(aggView);
        views.add(new InfiniteLineElement(0.0D, 0.0D, 1.0D, 0.0D, Color.BLACK, 1));
        views.add(new InfiniteLineElement(0.0D, 0.5D, 1.0D, 0.5D, Color.BLACK, 2));
        views.add(new InfiniteLineElement(0.0D, -0.5D, 1.0D, -0.5D, Color.BLACK, 2));
        SceneElement scene = new SceneElement(views);
        ViewerPanel viewerPanel = new ViewerPanel(scene, false, !snp);
        viewerPanel.setOpaque(false);
        if (!snp) {
            viewerPanel.getView().setGlobalYRange(initRange, -initRange);
        } else {
            viewerPanel.getView().setGlobalYRange(0.0D, -initRange);
        }

        viewerPanel.setToolTipFun(this.getAggregateTooltipFun(agg, snp, agg.organism));
        // Passes mouse exits to the shared ToolTipManager so the tooltip is dismissed when the
        // pointer leaves the view.
        viewerPanel.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent e) {
                ToolTipManager.sharedInstance().mouseExited(e);
            }
        });
        // The y-axis border uses BORDER_INS, so the plot starts LEFT_INS pixels from the left,
        // like OFFSET_BORDER on the other tracks.
        Border b = new BasicYAxisBorder(viewerPanel.getView(), BORDER_INS, APROX_PIX_Y_TIC, false, true);
        viewerPanel.setBorder(b);
        return viewerPanel;
    }

    /**
     * When auto-scale is on, the range is max / count: for example, a max of 30 with 120 samples
     * gives 0.25. When auto-scale is off, or either value is 0, it falls back to 1.0, which also
     * avoids dividing by zero.
     */
    private double getInitialYRange(int maxVal, int totalCount) {
        return !this.viewLayout.isEnableAutoScale() || totalCount == 0 || maxVal == 0 ? 1.0D : (double) maxVal / (double) totalCount;
    }

    /**
     * Reports the largest count found within one screen pixel of the pointer. tol is the width of
     * one pixel in world units (1 / scaleX), so the probe region runs from the point's start to
     * start + tol. Points above the axis read the upper aggregate list and points below read the
     * lower one. For SNP views below the axis, missing-sample counts are added. A count of 15 out
     * of 60 samples shows as "25.0% (15/60)".
     */
    private Fun<ContinuousMouseEvent, String> getAggregateTooltipFun(final ProfileAggregate agg, final boolean snp, final OrganismInfo organism) {
        return e -> {
            if (e.screenPoint().getX() < LEFT_INS) {
                return null;
            } else {
                double tol = 1.0D / e.worldToView().getScaleX();
                ChromosomeRegion pointRegion = organism.pointToRegion(null, e.getX());
                ChromosomeRegion rWithTolerance = new ChromosomeRegion(organism, pointRegion.chromosome(), Math.round(pointRegion.start()), Math.round(pointRegion.start() + tol));
                ValuedRegionList<Integer> intervals = agg.aggregate(e.getY() >= 0.0D, snp).get(rWithTolerance.chromosome());
                double val = ValuedRegionLists.getMaxWithin(intervals, rWithTolerance);
                if (snp && e.getY() < 0.0D) {
                    ValuedRegionList<Integer> missing = agg.missing.get(rWithTolerance.chromosome());
                    val += ValuedRegionLists.getMaxWithin(missing, rWithTolerance);
                }

                double allSamples = (double) agg.count;
                return DF.format(100.0D * val / allSamples) + "% (" + (int) val + "/" + (int) allSamples + ")";
            }
        };
    }

    /**
     * Creates the chooser and regionSearchField, which selectionChanged, countdownLoadedTrack and
     * the zoom listener all use. Subclass controls go between the gear button and the pushx
     * spacer, which moves the search field to the right edge.
     */
    protected JPanel makeHeaderMenu() {
        JPanel result = new JPanel(new MigLayout("height 28!, aligny center"));
        result.setBorder(BorderFactory.createEtchedBorder());
        this.chooser = this.makeProfileSelectionBehavior();
        result.add(this.chooser, HEADER_CONSTRAINT);
        this.addSpecificHeader(result);
        result.add(new JLabel(), "pushx");
        this.regionSearchField = this.makeSearchField();
        result.add(this.regionSearchField, "height 24!, width 250");
        return result;
    }

    /**
     * Subclasses add their own header controls here; they appear after the chooser and before the
     * search field.
     */
    protected abstract void addSpecificHeader(JPanel header);

    /**
     * Hook with no body here; it runs when the last pending load counts down, and immediately when
     * the selection is empty.
     */
    protected void finishedLoadingSelections() {
    }

    /**
     * Creates the root panel and stores its MigLayout in layoutMan, which the gene and DGV resize
     * bars later use. A blank label keeps the location row's plot aligned with the labelled rows
     * below it, and a light bottom line separates it from them.
     */
    protected JPanel setupProfileComponent(ViewLocationPanel locationPanel) {
        JPanel result = new JPanel();
        result.setOpaque(true);
        result.setBackground(Color.white);
        this.layoutMan = new MigLayout("fill, gap 0, ins 0");
        result.setLayout(this.layoutMan);
        AggregateProfileBasicLabel emptyLabel = new AggregateProfileBasicLabel();
        emptyLabel.initComps();
        String constraints = "align left, grow, pushx, wrap";
        ProfileRowPanel<AbstractAggregateProfileLabel> locationRow = new ProfileRowPanel<>(emptyLabel, locationPanel, 45, constraints);
        locationRow.setBorder(new MatteBorder(0, 0, 1, 0, new Color(0.9F, 0.9F, 0.95F)));
        result.add(locationRow, locationRow.makeFullConstraint());
        return result;
    }

    /**
     * The gene and DGV rows are added the same way: the scroll pane's viewport and its scroll bar
     * become separate cells, so the label column stays aligned. The wheel scrolls each track by 5
     * per notch. hidemode 2 collapses hidden rows to zero size. The final call sets their
     * visibility to match the current zoom, so it needs zoomCoordinator to be set already.
     */
    private void addEnhancementTracks(JPanel result) {
        int enhancementMinH = 46;
        JScrollPane geneTrackScroller = new JScrollPane(this.geneTrack);
        this.geneScrollBar = geneTrackScroller.getVerticalScrollBar();
        AbstractAggregateProfileLabel label = new AggregateProfileBasicLabel("Genes");
        label.initComps();
        this.geneRow = new ProfileRowPanel<>(label, geneTrackScroller.getViewport(), enhancementMinH, "grow, hidemode 2");
        this.geneRow.setMinH(enhancementMinH);
        result.add(this.geneRow, this.geneRow.makeFullConstraint());
        result.add(this.geneScrollBar, "alignx left, growy, wrap, hidemode 2");
        this.geneRow.addMouseWheelListener(this.createScrollForwarder(5, this.geneScrollBar));
        this.geneResizeBar = new ProfileViewResizingBar(this.geneRow, this.layoutMan, result);
        result.add(this.geneResizeBar, this.geneResizeBar.makeMigConstraints() + ", spanx, hidemode 2");
        JScrollPane dgvTrackScroller = new JScrollPane(this.dgvTrack);
        this.dgvScrollBar = dgvTrackScroller.getVerticalScrollBar();
        label = new AggregateProfileBasicLabel("DGV");
        label.initComps();
        this.dgvRow = new ProfileRowPanel<>(label, dgvTrackScroller.getViewport(), enhancementMinH, "grow, hidemode 2");
        result.add(this.dgvRow, this.dgvRow.makeFullConstraint());
        result.add(this.dgvScrollBar, "alignx left, growy, wrap, hidemode 2");
        this.dgvRow.addMouseWheelListener(this.createScrollForwarder(5, this.dgvScrollBar));
        this.dgvRow.setMinH(enhancementMinH);
        this.dgvResizeBar = new ProfileViewResizingBar(this.dgvRow, this.layoutMan, result);
        result.add(this.dgvResizeBar, this.dgvResizeBar.makeMigConstraints() + ", spanx, hidemode 2");
        this.updateGeneTrackAndDGVOnZoom(this.geneTrack, this.dgvTrack);
    }

    /**
     * The order matters: the tracks must exist before the coordinator registers their views, and
     * the subclass callback adds its rows after the location row but before the gene and DGV rows
     * and the aggregate column.
     */
    protected JPanel layoutMainContent(BiConsumer<JPanel, ViewZoomCoordinator> setupAdditionalTracks) {
        ViewLocationPanel locationPanel = this.initLocationRow();
        JPanel result = this.setupProfileComponent(locationPanel);
        this.makeEnhancementTracks();
        this.setupZoomCoordinator(locationPanel);
        setupAdditionalTracks.accept(result, this.zoomCoordinator);
        this.addEnhancementTracks(result);
        this.addAggregateProfileComponent(result);
        return result;
    }

    /**
     * The aggregate viewport takes the remaining height (pushy), and the slider spans both the
     * viewport column and the scroll-bar column underneath it.
     */
    private void addAggregateProfileComponent(JPanel result) {
        JScrollPane profileScroller = this.createScrollableProfileSection();
        result.add(profileScroller.getViewport(), "growx, growy, pushy");
        result.add(profileScroller.getVerticalScrollBar(), "alignx left, growy, wrap");
        this.aggPanel.addMouseWheelListener(this.createScrollForwarder(5, profileScroller.getVerticalScrollBar()));
        this.aggregateRowHeightSlider.setPreferredSize(new Dimension(100, 5));
        this.aggregateRowHeightSlider.addChangeListener((e) -> {
            this.adjustVerticalScales(this.aggregateRowHeightSlider.getValue());
        });
        result.add(this.aggregateRowHeightSlider, "alignx left, growx, span 2, wrap");
    }

    /**
     * Only aggregate row bars are rescaled; the gene and DGV bars are not in resizeBars.
     */
    private void adjustVerticalScales(int sliderPosition) {
        for (ProfileViewResizingBar bar : this.resizeBars.values()) {
            bar.rescaleHeight(sliderPosition);
        }
    }

    /**
     * The row, its scroll bar and its resize bar are shown or hidden together so no orphaned cell
     * stays visible.
     */
    private void setGeneTrackVisible(boolean v) {
        this.geneRow.setVisible(v);
        this.geneScrollBar.setVisible(v);
        this.geneResizeBar.setVisible(v);
    }

    private void setDGVTrackVisible(boolean v) {
        this.dgvRow.setVisible(v);
        this.dgvScrollBar.setVisible(v);
        this.dgvResizeBar.setVisible(v);
    }

    /**
     * Shows the reference tracks only when the view spans at most two chromosomes in index order:
     * low in chromosome 3 and high in 4 gives diff 1 and the set {3, 4}, while low in 3 and high
     * in 6 hides the tracks and empties them. The tracks are open while the span is at most
     * OPEN_ENHANCEMENTS_AT_ZOOM and closed above it.
     */
    private void updateGeneTrackAndDGVOnZoom(GeneTranscriptTrack gtrack, DGVProfileTrack dgvTrack) {
        int lochr = this.organism.getChromosomeIndex(this.organism.getChromosomeFromGenomePosition(this.zoomCoordinator.getLow()).name);
        int hichr = this.organism.getChromosomeIndex(this.organism.getChromosomeFromGenomePosition(this.zoomCoordinator.getHigh()).name);
        double zSize = this.zoomCoordinator.getHigh() - this.zoomCoordinator.getLow();
        int diff = hichr - lochr;
        if (diff <= 1) {
            Set<Integer> chrInView = new HashSet<>();
            chrInView.add(hichr);
            chrInView.add(lochr);
            // When the same chromosomes stay in view, only the open state is updated, which avoids
            // rebuilding the gene and DGV lists on every zoom step.
            if (this.showingEnhancementChr.containsAll(chrInView)) {
                this.setEnhancementsOpen(zSize <= OPEN_ENHANCEMENTS_AT_ZOOM, gtrack, dgvTrack);
            } else {
                this.showingEnhancementChr.clear();
                this.showingEnhancementChr.addAll(chrInView);
                this.setEnhancementVisible(true);
                this.setEnhancementsOpen(zSize <= OPEN_ENHANCEMENTS_AT_ZOOM, gtrack, dgvTrack);
                // Defers the rebuild of the region lists until the current zoom event has been
                // handled.
                SwingUtilities.invokeLater(() -> {
                    this.setEnhancementChr(chrInView, gtrack, dgvTrack);
                });
            }
        } else {
            this.showingEnhancementChr.clear();
            this.setEnhancementVisible(false);
            this.setEnhancementChr(Collections.emptySet(), gtrack, dgvTrack);
        }
    }

    private void setEnhancementsOpen(boolean o, GeneTranscriptTrack g, DGVProfileTrack d) {
        g.setIsOpen(o);
        d.setIsOpen(o);
    }

    private void setEnhancementVisible(boolean v) {
        this.setGeneTrackVisible(v);
        this.setDGVTrackVisible(v);
    }

    /**
     * Merges the genes and DGV regions of each chromosome index in the set into new lists that
     * replace the tracks' contents; an empty set leaves both tracks empty.
     */
    private void setEnhancementChr(Set<Integer> chrInView, GeneTranscriptTrack gtrack, DGVProfileTrack dgvTrack) {
        DefaultValuedRegionListBuilder<String> gb = new DefaultValuedRegionListBuilder<>(this.organism);
        DefaultValuedRegionListBuilder<AnnotatedRegions.RegionData> dgv = new DefaultValuedRegionListBuilder<>(this.organism);
        for (Integer chr : chrInView) {
            gb.addAll(this.organism.genes().get(chr));
            dgv.addAll(this.dgvData.get(chr));
        }

        gtrack.setGenes(gb.extract());
        dgvTrack.setStrings(0, dgv.extract());
    }

    /**
     * Each call creates a new MarkModel, so marks are not shared between backgrounds.
     */
    protected ViewElement makeBackground() {
        MarkModel markModel = new MarkModel();
        return new GenomeBackgroundElement(this.organism, markModel, false);
    }

    /**
     * Leaves only the icon visible by turning off border, focus and fill painting.
     */
    protected JButton customizeButton(JButton button) {
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        return button;
    }

    /**
     * On click, build collects the user's stored searches and the approved and to-be-reviewed
     * oncology profiles for this genome build. use then shows the selection dialog with them. A
     * non-null result replaces the selections and the auto-scale flag, and then fires a selection
     * change.
     */
    private JButton makeProfileSelectionBehavior() {
        JButton chooser = this.customizeButton(new JButton(UIShapes.getIcon("gear", true)));
        chooser.setDisabledIcon(UIShapes.getIcon("gear", false));
        chooser.setToolTipText("Open aggregate/profiles...");
        chooser.addActionListener((e) -> {
            (new BdProgresslessWorker<ProfileSelectionDialog.LoadedData>() {
                protected ProfileSelectionDialog.LoadedData build() {
                    Seq s = SampleAggregateQuery.listStoredSearches(AbstractProfileViewPanel.this.userDataStore);
                    List aggData = JavaConversions.asJavaList(s);
                    RemoteKb kb = AbstractProfileViewPanel.this.remoteKb;
                    List approvedProfData = kb.getAllOncologyProfiles(AbstractProfileViewPanel.this.organism.build(), ApprovalStatus.APPROVED);
                    List pendingProfData = kb.getAllOncologyProfiles(AbstractProfileViewPanel.this.organism.build(), ApprovalStatus.TO_BE_REVIEWED);
                    return new ProfileSelectionDialog.LoadedData(aggData, approvedProfData, pendingProfData);
                }

                protected void use(ProfileSelectionDialog.LoadedData value) {
                    ProfileSelectionDialog.Result result = AbstractProfileViewPanel.this.showProfileSelectionDialog(value);
                    if (result != null) {
                        AbstractProfileViewPanel.this.viewLayout.updateSelections(result.getSelection(), result.isEnableAutoScale());
                        AbstractProfileViewPanel.this.viewLayout.fireSelectionChange();
                    }

                }
            }).start();
        });
        return chooser;
    }

    /**
     * The dialog opens with the current selections and auto-scale setting; the caller ignores a
     * null result.
     */
    protected ProfileSelectionDialog.Result showProfileSelectionDialog(ProfileSelectionDialog.LoadedData loadedData) {
        ProfileSelectionDialog dialog = new ProfileSelectionDialog(SwingUtilities.getWindowAncestor(this), this.organism.build(), loadedData, this.viewLayout.asList(), this.viewLayout.isEnableAutoScale());
        return dialog.showSelector();
    }

    /**
     * Fetches the sample type names from the system store, then opens the aggregate creator for
     * this genome build with those names.
     */
    protected JButton makeCreateAggregateBehavior() {
        JButton createProfileButton = this.customizeButton(new JButton(UIShapes.buildIconFromSVGFile("plus", 0.05F)));
        createProfileButton.setToolTipText("Create aggregate");
        createProfileButton.addActionListener((e) -> {
            (new BdProgresslessWorker<List<String>>() {
                protected List<String> build() {
                    return Arrays.asList(SampleType.listNames(AbstractProfileViewPanel.this.systemDataStore));
                }

                protected void use(List<String> allSt) {
                    AggregateCreatorDialog.showCreator(SwingUtilities.getWindowAncestor(AbstractProfileViewPanel.this), AbstractProfileViewPanel.this.organism.build(), allSt);
                }
            }).start();
        });
        return createProfileButton;
    }

    /**
     * Loads a BGR file and adds one selection per event type it contains. A cancelled picker
     * (null) does nothing. Selection listeners are notified once, after all types have been
     * handled.
     */
    protected JButton makeLoadFileBehavior() {
        JButton fileLoader = this.customizeButton(new JButton(UIShapes.getIcon("import", true)));
        fileLoader.setToolTipText("Load BGR file");
        fileLoader.addActionListener((e) -> {
            File f = AggregateProfileBGRFileLoader.pickFile(this);
            if (f != null) {
                AggregateProfileBGRFileLoader loader = new AggregateProfileBGRFileLoader(f, this);
                Map<ProfileEventType, ProfileAggregate> loadedData = loader.load(this.organism);
                FileProfileIdentifier fileProfId = new FileProfileIdentifier(f);
                for (ProfileEventType type : loadedData.keySet()) {
                    ProfileTrackIdentifier sel = new ProfileTrackIdentifier(fileProfId, type);
                    boolean keepGoing = true;
                    // For a track already selected, Yes resets its cached data and replaces it,
                    // while No skips this type and leaves the existing track alone.
                    if (this.viewLayout.containsSelection(sel)) {
                        int choice = JOptionPane.showConfirmDialog(this, "The \"" + sel.toString() + "\" track already loaded in this session.\nDo you want to overwrite?", "File already loaded", JOptionPane.YES_NO_OPTION);
                        keepGoing = choice == JOptionPane.YES_OPTION;
                        if (keepGoing) {
                            this.dataManager.reset(sel.getProfileIdentifier());
                            this.viewLayout.removeSelection(sel);
                        }
                    } else if (this.viewLayout.containsNameWithPredicate(sel.getProfileIdentifier().getName(), ProfileIdentifierPredicate.QUERY_ONLY)) {
                        throw new CompletionException("A query aggregate with the name " + sel.getProfileIdentifier().getName() + " is already loaded.Please remove it and try again.");
                    }

                    if (keepGoing) {
                        // Both types are registered under the same file identifier; Map.get
                        // returns null for a type the file did not contain.
                        this.dataManager.prepLoader(sel.getProfileIdentifier(), new PreloadedProfileLoader(loadedData.get(ProfileEventType.CNV), loadedData.get(ProfileEventType.AOH)));
                        this.viewLayout.addSelection(sel);
                    }
                }

                this.viewLayout.fireSelectionChange();
                this.aggPanel.revalidate();
                this.aggPanel.repaint();
            }

        });
        return fileLoader;
    }

    /**
     * Enter runs a region search: one match zooms straight to it, several open a popup menu under
     * the field with one zoom action each, and no match turns the text red. Any insert or removal
     * resets the colour.
     */
    private JTextField makeSearchField() {
        final JTextField search = new JTextField();
        search.addActionListener(new ActionListener() {
            private void zoom(ChromosomeRegion selectedReg) {
                // Converts the region's chromosome-relative start and end into genome positions,
                // which the shared coordinator then zooms to.
                AbstractProfileViewPanel.this.zoomCoordinator.setInterval(AbstractProfileViewPanel.this.organism.genomePosition(selectedReg.chromosome(), selectedReg.start()), AbstractProfileViewPanel.this.organism.genomePosition(selectedReg.chromosome(), selectedReg.end()));
            }

            public void actionPerformed(ActionEvent e) {
                JTextField src = (JTextField) e.getSource();
                List<ChromosomeRegion> result = AbstractProfileViewPanel.this.regionSearchService.search(src.getText());
                if (!result.isEmpty()) {
                    if (result.size() == 1) {
                        this.zoom(result.get(0));
                    } else {
                        JPopupMenu menu = new JPopupMenu();
                        for (final ChromosomeRegion reg : result) {
                            menu.add(new AbstractAction(reg.toString()) {
                                public void actionPerformed(ActionEvent e) {
                                    zoom(reg);
                                }
                            });
                        }

                        menu.show(search, 0, search.getHeight());
                    }
                } else {
                    search.setForeground(Color.red);
                }

            }
        });
        search.getDocument().addDocumentListener(new DocumentListener() {
            private void clearForeground() {
                search.setForeground(null);
            }

            public void insertUpdate(DocumentEvent e) {
                this.clearForeground();
            }

            public void removeUpdate(DocumentEvent e) {
                this.clearForeground();
            }

            // Attribute changes do not alter the text, so the colour is left as it is.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        return search;
    }

    /**
     * The animated icon repaints the label on every progress tick; positions 0 and 1 are
     * SwingConstants CENTER and TOP, which centre the text above the icon.
     */
    public static JLabel makeLoadingLabel() {
        JLabel loadingLabel = new JLabel("Loading...");
        CompilationIcon loadingIcon = new CompilationIcon() {
            protected void repaint() {
                loadingLabel.repaint();
            }
        };
        loadingIcon.startProgress();
        loadingLabel.setIcon(loadingIcon);
        loadingLabel.setHorizontalTextPosition(0);
        loadingLabel.setVerticalTextPosition(1);
        return loadingLabel;
    }

    /**
     * A successful load caches the data and fills the row, while an empty or failed load removes
     * both the row and its selection.
     */
    private ProfileDataLoadWorker.ProfileLoadListener getLoadListener(final ProfileTrackIdentifier selection, final ProfileTrackRowPanel row) {
        return new ProfileDataLoadWorker.ProfileLoadListener() {
            public void loadedData(AggregateProfileEntry loadedData) {
                AbstractProfileViewPanel.this.finishLoadingRowData(loadedData, selection, row);
            }

            public void loadedEmpty() {
                removeRowPlaceholder(selection, row);
            }

            public void failed() {
                removeRowPlaceholder(selection, row);
            }
        };
    }

    /**
     * Caching the data first lets later selection changes find it through isCached instead of
     * loading it again.
     */
    private void finishLoadingRowData(AggregateProfileEntry value, ProfileTrackIdentifier selection, ProfileTrackRowPanel row) {
        this.dataManager.addData(selection.getProfileIdentifier(), value);
        this.addAggregateEntry(selection, value, row);
    }

    /**
     * Removes the row and its bar, drops the selection and notifies listeners. It then counts down
     * so the chooser can be enabled again even though no data arrived.
     */
    private void removeRowPlaceholder(ProfileTrackIdentifier selection, ProfileTrackRowPanel row) {
        this.removeAggregateRow(row);
        this.viewLayout.removeSelection(selection);
        this.viewLayout.fireSelectionChange();
        this.countdownLoadedTrack(selection.getProfileIdentifier());
        this.repaint();
    }

    public static enum TrackType {
        PROFILE,
        AGGREGATE
    }
}
