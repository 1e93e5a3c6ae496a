/*
 * Draws one sample's data across the whole genome, with chromosomes laid end to end at cumulative
 * offsets: probe values, segments, call thresholds, a moving average and, when there are SNP
 * values, a second coordinated plot with zygosity bars. initComponents builds the viewer panels
 * from lists of scene elements made by createProbesScene and createSnpScene. setPreferences reads
 * the PlotTrackState of the "Probes" and "BAF" tracks and pushes colors, visibility and y ranges
 * into the mutable state objects held by those elements. Every scene rebuild creates fresh state
 * objects, so the preferences must be applied again afterwards. Rectangles dragged with the
 * selection tool are split into per-chromosome regions and passed to registered Listener objects.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import bd.domainentities.core.Sample;
import bd.nexus.DNAProcessingType;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.view.InsetToolManager;
import bd.nexus.view.cn.RegionSearchService;
import bd.nexus.view.cn.drilldown.ChromosomeScatterPlotPanel;
import bd.nexus.view.cn.drilldown.GenomeScatterElementable;
import bd.nexus.view.cn.drilldown.HScrollbar;
import bd.nexus.view.cn.drilldown.ProbeTrackVisualization;
import bd.nexus.view.cn.drilldown.SamplePlotData;
import bd.nexus.view.cn.drilldown.VScrollbar;
import bd.nexus.view.cn.drilldown.densityplot.DensityPlotElementFactory;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.track.PlotTrackState;
import bd.nexus.view.track.ToggleButton;
import bd.nexus.view.track.TrackState;
import bd.nexus.view.track.TrackView;
import bd.nexus.view.track.Trax;
import bd.nexus.view.track.ViewerPanelTrackView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.vis.CallBarsViewElement;
import legacy.bd.nexus.ui.vis.ZygosityBarsViewElement;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.Axes;
import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.ColorRef;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewCoordinator;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.SelectionTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.DataCheckException;

import net.miginfocom.swing.MigLayout;

/**
 * Panel showing the probes, segments and BAF values across the whole genome.
 */
public class GenomeViewPanel extends JPanel {

    /**
     * Semi-transparent fill for selected regions, drawn last so it sits over the data.
     */
    private static Color SELECTION_COLOR = new Color(1, 1, 0, 0.5f); // Yellow
    /**
     * Semi-transparent fill for diploid regions. clearDiploidRegions finds these fills by
     * reference equality with this exact Color object, so highlights must be built from this field
     * and not from an equal new Color.
     */
    private static Color DIPLOID_COLOR = new Color(1, 0.8f, 1, 0.5f); // Light Pink.
    private final FileProcessingType fileProcessingType;
    private final DNAProcessingType dnaProcessingType;
    /**
     * some parameters for setting the layout.
     */
    private static final int LEFT_INSET = 70;
    /**
     * Shared by the axes border insets and the horizontal scrollbar padding, so the scrollbar
     * lines up with the plotted x range.
     */
    private static final int RIGHT_INSET = 15;

    private final Sample sample;
    private final SampleTypeModel sampleTypeModel;

    /**
     * Replaced by updateProbes. The scenes read CN values, SNP values, boundaries and scaled-mode
     * data from it.
     */
    private SamplePlotData plotData;
    private OrganismInfo organism;

    /**
     * Log-ratio segments. In CN-scaled mode getSegments uses plotData's scaled segments instead.
     */
    private ValuedGenome<Double> segments;
    private ValuedGenome<Double> snpSegments;

    /**
     * List of regions that are "called" diploid. These are indicated with a different color.
     */
    private final List<ChromosomeRegion> diploidRegions = new ArrayList<>();

    /**
     * Regions highlighted with SELECTION_COLOR. createProbesScene adds them at the end of every
     * rebuilt scene, so they survive rebuilds.
     */
    private final List<ChromosomeRegion> selectedRegions = new ArrayList<>();
    /**
     * Set only by setPreferences. Mouse wheel handlers and scaleChangeListener look up tracks in
     * it, so they rely on setPreferences having run.
     */
    private Trax trax;

    private JToolBar toolbar;

    /**
     * The tool fields below are filled by initComponents. They stay null, or keep their earlier
     * values, when initComponents returns early because there is nothing to plot.
     */
    private ToolManager scatterToolManager;
    private ZoomTool scatterZoom;
    private ZoomTool scatterHorizontalZoom;
    private Action scatterZoomAction;
    private Action scatterHorizontalZoomAction;
    private SelectionTool scatterSelectionTool;
    private Action scatterSelectionAction;
    private PanTool scatterPanTool;
    private Action scatterPanAction;

    private SelectionTool snpScatterSelectionTool;
    private Action snpScatterSelectionAction;


    private ToggleButton lrCnToggle;

    private MouseAdapter lrCnToggleListener;

    private JPanel togglePanel;

    private ViewerPanel scatterPanel;

    private ViewerPanel snpPanel;

    private GenomeScatterElementable scatterElement;

    private GenomeScatterElementable snpScatterElement;

    /**
     * Current probe scene as a mutable list. setSelection and addDiploidRegions copy it before
     * adding highlights, and clearDiploidRegions removes elements from it in place.
     */
    private List<ViewElement> probesScene;

    /**
     * These state objects are shared with the scene elements that draw with them.
     * createProbesScene, createSnpScene and createSegmentElement replace them on every rebuild,
     * and setPreferences mutates whichever instances are current.
     */
    private ProbeMovingAverageState probeMovingAverageState;
    private ColorVisibilityState segmentState;
    private ColorVisibilityState snpSegmentState;

    private ColorVisibilityState probeScatterState;
    private ColorVisibilityState snpProbeScatterState;

    /**
     * Fires the horizontal-zoom action with a null event. It does nothing before the tools exist.
     */
    public void selectZoomTool() {
        if (scatterHorizontalZoomAction != null) {
            scatterHorizontalZoomAction.actionPerformed(null);
        }
    }

    public void selectPanTool() {
        if (scatterPanAction != null) {
            scatterPanAction.actionPerformed(null);
        }
    }

    public void selectSelectionTool() {
        if (scatterSelectionAction != null) {
            scatterSelectionAction.actionPerformed(null);
        }
    }

    /**
     * Sums the lengths (maxEnd - minStart) of every chromosome with a lower index to get the
     * genome x offset of chromosome chr. For example, with lengths 100 and 80, chrOffset(0) is 0,
     * chrOffset(1) is 100 and chrOffset(2) is 180.
     */
    double chrOffset(int chr) {
        double result = 0.0;
        for (int i = 0; i < chr; i++) {
            ChromosomeInfo info = organism.getChromosome(i);
            result += info.maxEnd - info.minStart;
        }
        return result;
    }

    /**
     * With no selection yet, the highlights are added on top of a copy of probesScene, and
     * probesScene itself stays without them. Otherwise the region list is replaced and the whole
     * scene is rebuilt, which draws the new regions through createProbesScene. That rebuild also
     * creates new scatter and state objects, while the probesScene field keeps the earlier list.
     */
    public void setSelection(List<ChromosomeRegion> list) {
        final List<ViewElement> views;
        if (selectedRegions.isEmpty()) {
            selectedRegions.addAll(list);
            views = new ArrayList<>(probesScene);
            addHighlightedViews(views, list, SELECTION_COLOR);
            getScatterPanel().setScene(new SceneElement(views));
        } else {
            selectedRegions.clear();
            selectedRegions.addAll(list);
            views = createProbesScene(organism, plotData);
        }
        getScatterPanel().setScene(new SceneElement(views));
    }

    /**
     * Appends one FilledShapeElement per region. Each spans the region in genome x (chromosome
     * offset plus start) and the full visible y range as it is at call time. For example, a region
     * 10..30 on chromosome index 1, with offset 100, becomes x 110, width 20.
     */
    private void addHighlightedViews(
            final List<ViewElement> views
            , final List<ChromosomeRegion> regionList
            , final Color color
    ) {
        for (ChromosomeRegion reg: regionList) {
            // Read inside the loop, so every highlight gets the y extent of the current view.
            // Later zooming does not resize it.
            Rectangle2D r = scatterPanel.getView().globalRect();
            double offset = chrOffset(reg.chromosome());
            Rectangle2D.Double rect =
                    new Rectangle2D.Double(offset + reg.start(), r.getY(), reg.end() - reg.start(), r.getHeight());
            views.add(new FilledShapeElement(rect, color));
        }
    }

    /**
     * Removes the diploid fills from probesScene in place, shows the remaining elements and
     * empties the region list. A later rebuild therefore draws no diploid highlights.
     */
    public void clearDiploidRegions() {
        Iterator<ViewElement> iter = probesScene.iterator();
        while (iter.hasNext()) {
            ViewElement viewElement = iter.next();
            if (viewElement instanceof FilledShapeElement) {
                if (((FilledShapeElement) viewElement).color == DIPLOID_COLOR) {
                    iter.remove();
                }
            }
        }
        getScatterPanel().setScene(new SceneElement(probesScene));
        diploidRegions.clear();
    }

    /**
     * Builds the UI at once. At this point setPreferences has not supplied track states, so the
     * default y ranges (-3..3 for probes, 0..1 for SNP) are used and no segment or moving-average
     * elements are drawn.
     */
    public GenomeViewPanel(
            final Sample sample
            , final SampleTypeModel stm
            , final SamplePlotData plotData
            , final OrganismInfo organism
            , final FileProcessingType fileProcessingType
            , final DNAProcessingType dnaProcessingType
            , final ValuedGenome<Double> segments
            , final ValuedGenome<Double> snpSegments
    ) {
        this.sample = sample;
        this.sampleTypeModel = stm;
        this.fileProcessingType = fileProcessingType;
        this.dnaProcessingType = dnaProcessingType;

        this.plotData = plotData;
        this.organism = organism;
        this.segments = segments;
        this.snpSegments = snpSegments;

        initComponents();
    }

    /**
     * Discards every child component and rebuilds from the new data, leaving the listeners
     * registered on this panel in place. The "scale" change listener on plotData is registered
     * here, and not in the constructor.
     */
    public void updateProbes(
            final SamplePlotData plotData
            , final OrganismInfo organism
            , final ValuedGenome<Double> segments
            , final ValuedGenome<Double> snpSegments
    ) {
        removeAll();
        this.plotData = plotData;
        // Each call registers scaleChangeListener on the plotData passed in.
        plotData.addChangeListener(scaleChangeListener, "scale");
        this.organism = organism;
        this.segments = segments;
        this.snpSegments = snpSegments;
        initComponents();
        // initComponents has already replaced the tool fields, so this reads the newly built
        // tools. The horizontal zoom tool is selected by the initial doClick. The chosen tool's
        // action is then fired again: selection comes first if enabled, then horizontal zoom, else
        // pan.
        if ((scatterSelectionTool != null) && (scatterHorizontalZoom != null)) {
            final int toolSelection =
                    scatterSelectionTool.isEnabled()
                            ? 0
                            : (scatterHorizontalZoom.isEnabled()
                                    ? 1 : 2);
            switch (toolSelection) {
                case 0:
                    selectSelectionTool();
                    break;
                case 1:
                    selectZoomTool();
                    break;
                case 2:
                    selectPanTool();
                    break;
                default:
            }
        }
    }

    public ViewerPanel getScatterPanel() {
        return scatterPanel;
    }

    public ViewerPanel getSnpScatterPanel() {
        return snpPanel;
    }


    private final Rectangle2D currentSelectionRect = new Rectangle2D.Double();
    private Rectangle2D currentSelection;

    /**
     * Splits currentSelection's x span into one region per overlapping chromosome, clipped to that
     * chromosome's bounds. For example, with chromosome lengths 100 and 80 starting at 0, a span
     * 90..120 gives 90..100 on the first and 0..20 on the second. Listeners are told only when at
     * least one region results.
     */
    void addCurrentSelection() {
        if (currentSelection != null) {
            double start = 0;
            double x1 = currentSelection.getX();
            double x2 = x1 + currentSelection.getWidth();
            List<ChromosomeRegion> result = new ArrayList<>();
            for (int i = 0; i < organism.chromosomes().length; i++) {
                ChromosomeInfo info = organism.getChromosome(i);
                // start is this chromosome's genome offset. The test keeps chromosomes whose span
                // [start+minStart, start+maxEnd] overlaps [x1, x2].
                if ((x1 <= start + info.maxEnd) && (x2 >= start + info.minStart)) {
                    try {

                        ChromosomeRegion reg = ChromosomeRegion.create(
                                organism
                                , info.name
                                , Math.max(x1 - start, info.minStart)
                                , Math.min(x2 - start, info.maxEnd)
                        );
                        result.add(reg);
                    } catch (DataCheckException exc) {
                        // A region that fails ChromosomeRegion's checks is rethrown unchecked and
                        // aborts the whole selection.
                        throw new RuntimeException(exc);
                    }
                }
                // Advances by the same length formula as chrOffset, so both methods agree on the
                // genome coordinates.
                start += info.maxEnd - info.minStart;
            }
            if (result.size() > 0) {
                onAddSelection(result);
            }
        }

    }


    /**
     * Notified in registration order. Adding the same listener twice makes it fire twice.
     */
    final List<Listener> listeners = new ArrayList<>();

    void onAddSelection(List<ChromosomeRegion> regs) {
        for (Listener listener: listeners) {
            listener.onAddSelection(regs);
        }
    }

    public static interface Listener {
        void onAddSelection(List<ChromosomeRegion> regions);
    }
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Rescales the y axis of both panels by wheel rotation. Each notch widens the preferred range
     * by 0.05 in total, half at each end: rotation 1 turns -3..3 into -3.025..3.025, and a
     * negative rotation narrows it. The visible range then changes by the same fraction of its own
     * height.
     */
    private void doMouseWheel(
            final ViewerPanel sourcePanel
            , final ViewerPanel targetPanel
            , final MouseWheelEvent e
    ) {
        // Consumed so the wheel does not also scroll an enclosing container.
        e.consume();

        double steps = 0.05 * e.getWheelRotation();

        Rectangle2D rect = sourcePanel.preferredViewRectangle();
        Rectangle2D g = sourcePanel.getView().globalRect();

        double y1;
        double y2;

        y1 = rect.getY() - steps / 2;
        y2 = rect.getY() + rect.getHeight() + steps / 2;

        // The preferred-range models are vetoable. If one throws IllegalArgumentException, the
        // remaining updates are skipped silently, and any values already set stay in place.
        try {
            //  update the independent and dependent panels
            targetPanel.getPreferredYMin().setValue(y1);
            targetPanel.getPreferredYMax().setValue(y2);

            sourcePanel.getPreferredYMin().setValue(y1);
            sourcePanel.getPreferredYMax().setValue(y2);


            // Converts the step from preferred-range units to visible-range units. For example,
            // with preferred height 6 and visible height 2, 0.05 becomes about 0.0167.
            steps /= rect.getHeight();
            steps *= g.getHeight();

            y1 = g.getY() - steps / 2;
            y2 = g.getY() + g.getHeight() + steps / 2;

            targetPanel.getView().setGlobalYRange(y1, y2);
            sourcePanel.getView().setGlobalYRange(y1, y2);

        } catch (IllegalArgumentException e1) {
        }

    }

     //default
    private ProbeTrackVisualization probeTrackVisualization = ProbeTrackVisualization.getDefaultValue();
    /**
     * Read by setPreferences and by the scene builders. When true, probe state objects get a null
     * color instead of the track's probe color.
     */
    private boolean isRainbowColoring = true;

    /**
     * Null until setPreferences finds a PlotTrackState for "Probes". While null, createProbesScene
     * uses default ranges and draws neither segments nor a moving average.
     */
    private PlotTrackState probesPlotTrackState = null;

    private PlotTrackState bafPlotTrackState = null;

    /**
     * Returns true when value differs by identity from the current mode. The caller can use this
     * to skip a rebuild.
     */
    public boolean probeTrackVisualizationPrefChanged(ProbeTrackVisualization value) {
        return probeTrackVisualization != value;
    }

    /**
     * Rebuilding replaces the scatter and state objects. They keep the colors taken from the track
     * states at creation and receive no later preference edits until setPreferences runs again.
     */
    public void setProbeTrackVisualization(ProbeTrackVisualization value) {
        probeTrackVisualization = value;
        probesScene = createProbesScene(organism, plotData);
        scatterPanel.setScene(new SceneElement(probesScene));

        // Null when there are no SNP values or the ball-plot share is too small.
        if (snpPanel != null) {
            snpPanel.setScene(createSnpScene(organism, plotData));
        }
    }

    /**
     * Must be called after construction and after each rebuild that needs track styling. It stores
     * trax, reads the rainbow preference, then applies the "Probes" state to the CN panel and the
     * "BAF" state to the SNP panel. The returned states are kept and read by later scene builds.
     */
    public void setPreferences(final Trax trax, final PrefTree prefTree) {
        this.trax = trax;
        this.isRainbowColoring = prefTree.isGenomeViewRainbowColoring();

        probesPlotTrackState = setPreferences(
                trax.findTrack("Probes"),
                scatterPanel,
                scatterElement,
                probeMovingAverageState,
                segmentState, probeScatterState);

        bafPlotTrackState = setPreferences(
                trax.findTrack("BAF"),
                snpPanel,
                snpScatterElement,
                null,
                snpSegmentState,
                snpProbeScatterState);
    }

    /**
     * Returns the track's PlotTrackState, or null when the track is missing or holds another kind
     * of state. Changes are applied only when a panel exists; with a null panel the state is still
     * returned. The y range models use the same -10/10 limits as initComponents, and the view's
     * visible y range is reset to the track's plotMin..plotMax.
     */
    private PlotTrackState setPreferences(
            TrackView trackView,
            final ViewerPanel panel,
            final GenomeScatterElementable scatterElement,
            final ProbeMovingAverageState movingAverageState,
            final ColorVisibilityState segmentColorRef,
            final ColorVisibilityState probeScatterColorRef) {

        PlotTrackState plotTrackState = null;
        if (trackView != null) {
            final TrackState trackState = trackView.getTrackState();
            if (trackState instanceof PlotTrackState) {
                plotTrackState = (PlotTrackState) trackState;
                if (panel != null) {
                    panel.setPreferredYMin(DoubleModel.vetoableLowerOnly(plotTrackState.plotMin, -10));
                    panel.setPreferredYMax(DoubleModel.vetoableUpperOnly(plotTrackState.plotMax, 10));
                    panel.getView().setGlobalYRange(plotTrackState.plotMin, plotTrackState.plotMax);
                    if (scatterElement != null) {
                        if (isRainbowColoring) {
                            scatterElement.setSoleColorRef(new ColorVisibilityState(null,
                                    plotTrackState.probesVisible));
                        } else {
                            scatterElement.setSoleColorRef(new ColorVisibilityState(plotTrackState.probeColor,
                                    plotTrackState.probesVisible));
                        }
                    }
                    setColorVisibility(movingAverageState,
                            plotTrackState.movingAverageLineColor,
                            plotTrackState.movingAverageLineVisible);
                    setColorVisibility(segmentColorRef,
                            plotTrackState.segmentColor,
                            plotTrackState.segmentsVisible);
                    setColorVisibility(probeScatterColorRef,
                            plotTrackState.probeColor,
                            plotTrackState.probesVisible);
                    // Window size and line width are pushed only when movingAverageChanged reports
                    // a real, non-zero change. The BAF call passes null here and skips this block.
                    if (movingAverageState != null
                            && movingAverageChanged(plotTrackState.movingAverageWindowSize,
                            plotTrackState.movingAverageLineWidth)) {
                        movingAverageState.setLineWidth(plotTrackState.movingAverageLineWidth);
                        movingAverageState.setWindowSize(plotTrackState.movingAverageWindowSize);
                    }
                    // Forces a full redraw so the mutated color and visibility states take effect.
                    panel.hardRepaint();
                }
            }
        }
        return plotTrackState;
    }

    /**
     * Returns false when either new value is zero. Otherwise it returns true if either value
     * differs from the probeMovingAverageState field, which the only caller has already checked is
     * non-null. For example, window 0 with width 2 gives false.
     */
    private boolean movingAverageChanged(double windowSize, int lineWidth) {
        return windowSize != 0 && (lineWidth != 0) &&
                ((windowSize != probeMovingAverageState.getWindowSize())
                || (lineWidth != probeMovingAverageState.getLineWidth()));
    }

    /**
     * Does nothing for a null state, such as when a scene was built without a track state or
     * without data.
     */
    private void setColorVisibility(
            final ColorVisibilityState state,
            final Color color,
            final boolean isVisible) {

        if (state != null) {
            state.setColor(color);
            state.setVisible(isVisible);
        }
    }

    private boolean hasSegments() {
        return (segments != null) && (segments.size() > 0);
    }

    /**
     * Builds the toolbar, the viewer panels, their scrollbars and the tools. It returns before
     * adding anything when there are no CN values, no segments and no SNP panel, and in that case
     * the tool fields are left as they were.
     */
    private void initComponents() {

        setBackground(Color.white);

        setLayout(new MigLayout("fill"));

        // -------------
        // first, the look and feel tool bar
        // -------------

        // create a toolbar
        toolbar = new JToolBar();
        toolbar.setBackground(Color.white);
        toolbar.setFloatable(false);

        toolbar.setBorder(BorderFactory.createEmptyBorder(
                0 // top
                , 10 // left
                , 0 // bottom
                , 15 // right
        ));

        // Minimum height is 2.5% of screen height. For example, a 1080-pixel screen gives 27
        // pixels.
        toolbar.setMinimumSize(
                new Dimension(
                        10
                        , (int) (0.025 * Toolkit.getDefaultToolkit().getScreenSize().getHeight()))
        );

        // -------------
        // and now a panel
        // -------------

        // toggle button panel
        togglePanel = new JPanel();
        togglePanel.setMinimumSize(new Dimension(40, 100));
        togglePanel.setBackground(Color.white);

        // Before setPreferences the probe plot starts at -3..3. Afterwards it starts at the
        // track's own range.
        final double plotMin
                = (probesPlotTrackState == null) ? -3.0 : probesPlotTrackState.plotMin;
        final double plotMax
                = (probesPlotTrackState == null) ? 3.0 : probesPlotTrackState.plotMax;
        final DoubleModel minModel = DoubleModel.vetoableLowerOnly(plotMin, -10);
        final DoubleModel maxModel = DoubleModel.vetoableUpperOnly(plotMax, 10);

        final DoubleModel bAllHeight = DisplayOptions.getInstance().getBallPlotPercentModel();

        probesScene = createProbesScene(organism, plotData);

        // create ViewerPanel
        scatterPanel = new ViewerPanel(
                new SceneElement(probesScene)
                , false
                , true
        );
        scatterPanel.setBackground(Color.white);
        scatterPanel.setPreferredYMin(minModel);
        scatterPanel.setPreferredYMax(maxModel);

        Insets insets =
                new Insets(
                        15 // y offset top
                        , LEFT_INSET // x offset left
                        , 30 // y offset bottom
                        , RIGHT_INSET // x offset right
                );

        // must set new layout after the chromosomes have been added to the viewer
        Border axes = createBorders(
                scatterPanel.getView()
                , insets
                , organism
                , true
        );
        scatterPanel.setBorder(axes);
        scatterPanel.setPreferredSize(scatterPanel.getMaximumSize());
        JPanel mainDataPanel = null;

        // The ball-plot option is a percentage. For example, 30 becomes 0.3, and the SNP panel is
        // built only when this exceeds 0.1.
        double bAllHt = bAllHeight.getValue() / 100.0;

        if ((plotData.getSnpValues() != null) && (bAllHt > 0.1)) {
            mainDataPanel = new JPanel();
            mainDataPanel.setLayout(new GridBagLayout());
            mainDataPanel.setBackground(Color.white);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            // Vertical space is split by this share. With 0.3 the CN panel gets weight 0.7 and the
            // SNP panel 0.3.
            gbc.weighty = 1.0 - bAllHt;

            // add the scatter and scrollbar panel
            mainDataPanel.add(addScrollbars(scatterPanel, false, 15, 30, false), gbc);

            // configure the grid bag constraints for adding the snp panel to the
            // grid bag panel
            gbc = new GridBagConstraints();

            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            gbc.weighty = bAllHt;

            // create the SNP panel
            snpPanel = new ViewerPanel(createSnpScene(organism, plotData), false, true);
            snpPanel.setBackground(Color.white);

            // add the snp panel to the grid bag panel with scrollbars
            final double snpPlotMin
                    = (bafPlotTrackState == null) ? 0.0 : bafPlotTrackState.plotMin;
            final double snpPlotMax
                    = (bafPlotTrackState == null) ? 1.0 : bafPlotTrackState.plotMax;
            // BAF values lie between 0 and 1, so both the defaults and the limits are 0..1.
            final DoubleModel snpMinModel = DoubleModel.vetoableLowerOnly(snpPlotMin, 0.0);
            final DoubleModel snpMaxModel = DoubleModel.vetoableUpperOnly(snpPlotMax, 1.0);

            snpPanel.setPreferredYMin(snpMinModel);
            snpPanel.setPreferredYMax(snpMaxModel);

            Insets snpInsets = new Insets(
                     10, insets.left, 10, insets.right);
            Border snpAxes = createBorders(
                     snpPanel.getView(), snpInsets, organism, false);
            snpPanel.setBorder(snpAxes);
            mainDataPanel.add(addScrollbars(snpPanel, true, 10, 10, false), gbc);

            // hook in the CN and SNP panels to coordinate on the x-axis

            final ViewCoordinator coord
                    = new ViewCoordinator(scatterPanel.getView(), true, false);

            coord.add(snpPanel.getView());
            // Unlike the CN panel, the SNP panel rescales on every wheel turn, with no modifier
            // key needed.
            snpPanel.addMouseWheelListener(new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    doMouseWheel(snpPanel, ((ViewerPanelTrackView) trax.findTrack("BAF")).getViewerPanel(), e);
                }
            });

        } else if (plotData.getCnValues() != null || hasSegments()) {
            mainDataPanel = addScrollbars(scatterPanel, true, 15, 30, false);
        }

        if (mainDataPanel == null) {
            return;
        }

        add(togglePanel);

        add(mainDataPanel, "span,grow,wrap");

        scatterToolManager = new InsetToolManager(scatterPanel, insets);

        // Limits zoom and pan to the whole genome, from 0 to genomeSize.
        ContinuousIntervalModel xInt = new ContinuousIntervalModel(
                0
                , 0
                , organism.genomeSize()
                , organism.genomeSize()
        );

        scatterZoom = new ZoomTool(scatterPanel, true, xInt, true, null);
        scatterZoomAction = scatterToolManager.addTool(scatterZoom,
                "xy", scatterZoom.icon, scatterZoom.icon);

        // The x-only zoom centers horizontally and not vertically.
        scatterHorizontalZoom = new ZoomTool(scatterPanel, true, xInt, false, null);
        scatterHorizontalZoom.setCentering(true, false);
        scatterHorizontalZoomAction = scatterToolManager.addTool(scatterHorizontalZoom,
                "x", scatterHorizontalZoom.icon, scatterHorizontalZoom.icon);
        scatterSelectionTool = new SelectionTool(scatterPanel);
        scatterSelectionAction = scatterToolManager.addTool(scatterSelectionTool,
                "selection", scatterSelectionTool.icon, scatterSelectionTool.icon);
        scatterPanTool = new PanTool(scatterPanel.getView(), true, xInt, false, null);
        scatterPanAction = scatterToolManager.addTool(scatterPanTool, "Pan",
                PanTool.icon, PanTool.icon);

        // The tool manager's painter goes on the top layer, so tool feedback such as the selection
        // rectangle draws over scene changes.
        scatterPanel.setTopLayer(
                new SceneElement(new ViewElement[]{
                        scatterToolManager.painter()
                }));

        scatterPanel.addContinuousMouseListener(scatterToolManager);
        scatterPanel.addMouseWheelListener(
                new MouseWheelListener() {

                    @Override
                    public void mouseWheelMoved(MouseWheelEvent e) {
                        // Only Ctrl+wheel rescales the CN y axis. Other wheel events are not
                        // consumed here.
                        if (e.isControlDown()) {
                            doMouseWheel(scatterPanel, ((ViewerPanelTrackView) trax.findTrack("Probes")).getViewerPanel(), e);
                        }
                    }
                }
        );

        scatterSelectionTool.addSelectionListener(
                new SelectionTool.SelectionListener() {

                    @Override
                    public void onSelectionChange(Rectangle2D rect) {
                        // The tool's rectangle is copied into the reused currentSelectionRect. A
                        // null rectangle clears the selection.
                        if (rect == null) {
                            currentSelection = null;
                        } else {
                            currentSelection = currentSelectionRect;
                            currentSelectionRect.setRect(rect);
                        }
                    }
                });
        scatterPanel.addContinuousMouseListener(
                new ContinuousMouseAdapter() {
                    @Override
                    public void mousePressed(ContinuousMouseEvent e) {
                        // The menu is offered only on a popup trigger inside the current selection
                        // while the selection tool is active. Choosing it sends the selection to
                        // the listeners through addCurrentSelection.
                        if (e.isPopupTrigger()) {
                            if ((scatterSelectionTool.isEnabled())
                                    && (currentSelection != null)
                                    && (currentSelection.contains(e.getPoint()))
                            ) {
                                Action addToSelectionAction =
                                        new AbstractAction("Add to Selection") {
                                            @Override
                                            public void actionPerformed(final ActionEvent actionEvent) {
                                                addCurrentSelection();
                                            }
                                        };
                                JPopupMenu menu = new JPopupMenu();
                                menu.add(addToSelectionAction);
                                menu.show(scatterPanel, e.screenX(), e.screenY());
                            }
                        }
                    }
                });

        // create the simple tool bar
        final JToggleButton horizZoomButton = new JToggleButton(ZoomTool.horIcon);
        horizZoomButton.setToolTipText("Horizontal Zoom");
        horizZoomButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        scatterHorizontalZoomAction.actionPerformed(e);
                    }
                });
        toolbar.add(horizZoomButton);

        final JToggleButton zoomButton = new JToggleButton(ZoomTool.bothIcon);
        zoomButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        scatterZoomAction.actionPerformed(e);
                    }
                });
        toolbar.add(zoomButton);

        // This override turns a deselect request into clearing the whole group. Clicking the
        // selected button again therefore leaves neither button selected, which a plain
        // ButtonGroup does not allow.
        final ButtonGroup bg = new ButtonGroup() {
            @Override
            public void setSelected(final ButtonModel model, final boolean selected) {
                if (selected) {
                    super.setSelected(model, selected);
                } else {
                    clearSelection();
                }
            }
        };

        bg.add(zoomButton);
        bg.add(horizZoomButton);

        // Selects horizontal zoom as the starting tool by firing its button's action.
        horizZoomButton.doClick();
    }

    /**
     * lrCnToggle is drawn at (0, 40) on every paint. Its mouse listener is attached once, on the
     * first paint after a toggle has been set, and stays attached.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final JPanel context = this;
        // the toggle may not be set yet when painting after loading new data
        if (lrCnToggle != null) {
            lrCnToggle.draw((Graphics2D) g, 0, 40);
            // The mouse listener is added once, on the first paint with a toggle.
            if (lrCnToggleListener == null) {
                lrCnToggleListener = new MouseAdapter() {
                                 public void mousePressed(final MouseEvent e) {
                                     lrCnToggle.click(e.getX(), e.getY(), context);
                                 }
                             };
                addMouseListener(lrCnToggleListener);
            }
        }
    }

    public void updateLrMode() {
        repaint();
    }

    /**
     * Add the needed scrollbar decoration to the ViewerPanel.
     */
    JPanel addScrollbars(
            final ViewerPanel scatterPanel
            , boolean includeX
            , int topInset
            , int bottomInset
            , boolean topPivot
    ) {

        JPanel scroller =
                new JPanel() {
                    @Override
                    public void print(final Graphics g) {
                        scatterPanel.paint(g);
                    }
                };
        scroller.setLayout(new BorderLayout());
        scroller.add(scatterPanel, BorderLayout.CENTER);
        scroller.setBackground(Color.white);

        HScrollbar hsb = !includeX
                ? null : new HScrollbar() {
            @Override
            public void onChange() {
                SettableView view = scatterPanel.getView();
                Rectangle2D rect = scatterPanel.preferredViewRectangle();
                double x1 = rect.getWidth() * getDx();
                double x2 = x1 + rect.getWidth() * getSx();
                view.setGlobalXRange(x1, x2);
            }
        };

        if (hsb != null) {
            JPanel insetsPanel = new JPanel();
            insetsPanel.setBackground(Color.white);
            insetsPanel.setBackground(Color.white);
            insetsPanel.setLayout(new BorderLayout());
            insetsPanel.setBorder(new EmptyBorder(0, LEFT_INSET, 0, RIGHT_INSET + 10));
            insetsPanel.add(hsb, BorderLayout.SOUTH);
            scroller.add(insetsPanel, BorderLayout.SOUTH);
        }

        final VScrollbar vsb = new VScrollbar() {
            @Override
            public void onChange() {

                SettableView view = scatterPanel.getView();
                Rectangle2D rect = scatterPanel.preferredViewRectangle();

                // if top pivot then we reverse the vertical scrollbar ranges
                if (topPivot) {
                    double y1 = rect.getHeight() * (getDy() - 1.0);
                    double y2 = y1 + rect.getHeight() * getSy();

                    view.setGlobalYRange(-y1, -y2);

                    // NOTE the desired result is a view range at the top of the graph

                } else {
                    // Offsets are measured from the bottom of the preferred range. For example,
                    // preferred -3..3 (height 6) with dy 0.25 and sy 0.5 shows -1.5..1.5.
                    double y1 = rect.getY() + rect.getHeight() * getDy();
                    double y2 = y1 + rect.getHeight() * getSy();
                    view.setGlobalYRange(y1, y2);
                }
            }
        };

        vsb.hasTopPivot = topPivot;

        ChangeListener listener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

                SettableView view = scatterPanel.getView();

                // Without a bounding box there is no extent to map the scrollbars against.
                if (scatterPanel.elementsBoundingBox() == null) {
                    // nothing to do for an empty view, e.g. when the sample has no data
                    return;
                }

                Rectangle2D rect = scatterPanel.preferredViewRectangle();
                Rectangle2D g = view.globalRect();

                if (hsb != null) {
                    hsb.setRect(g.getMinX(), g.getMaxX(), rect.getWidth());
                }

                // if top pivot then we reverse the scroll range
                if (topPivot) {
                    vsb.setRect(1.0 - g.getY() / rect.getHeight(), -g.getHeight() / rect.getHeight());

                } else {

                    // Orders the ends first, so a view with negative height still gives a positive
                    // span. For example, view -1.5..1.5 in preferred -3..3 gives offset 0.25 and
                    // size 0.5, the inverse of onChange.
                    double y1 = g.getY();
                    double y2 = y1 + g.getHeight();
                    double tmp = Math.min(y1, y2);
                    y2 = Math.max(y1, y2);
                    y1 = tmp;

                    vsb.setRect((y1 - rect.getY()) / rect.getHeight(), (y2 - y1) / rect.getHeight());
                }
            }
        };
        scatterPanel.getView().addChangeListener(listener);

        JPanel insetsPanel = new JPanel();
        insetsPanel.setBackground(Color.white);
        insetsPanel.setLayout(new BorderLayout());
        insetsPanel.setBorder(new EmptyBorder(topInset, 0, bottomInset, 0));

        insetsPanel.add(vsb, BorderLayout.EAST);

        scroller.add(insetsPanel, BorderLayout.EAST);

        // Starts with the scrollbar covering the whole range, until the first view change.
        vsb.setRect(0.0, 1.0);

        return scroller;

    }

    /**
     * Creates view elements for the chromosome boundaries.
     */
    private ViewElement boundaryElements(OrganismInfo organism) {
        // Draws a black vertical line at each boundary. The extra empty element spans from the
        // first to the last boundary at zero height, adding the genome's x extent to the scene's
        // bounds. Boundaries must hold at least one value.
        double[] boundaries = organism.boundaries();

        ViewElement[] boundaryElements = new ViewElement[boundaries.length + 1];

        for (int i = 0; i < boundaries.length; i++) {
            boundaryElements[i] =
                    new InfiniteLineElement(boundaries[i], 0, boundaries[i], 1, Color.BLACK);
        }

        boundaryElements[boundaries.length] = new EmptyViewElement(
                new Rectangle2D.Double(
                        boundaries[0]
                        , 0
                        , boundaries[boundaries.length - 1] - boundaries[0]
                        , 0
                )
        );

        return new SceneElement(boundaryElements);
    }

    private ChromosomeScatterPlotPanel.GenomeScatterElement createGenomeScatterElement(
            final double[] boundries,
            final SamplePlotData.GenomeValues values) {

        // The last three arguments are fixed for every genome view: two flags, false and true, and
        // a width of 2.0.
        ChromosomeScatterPlotPanel.GenomeScatterElement result =
                new ChromosomeScatterPlotPanel.GenomeScatterElement(
                        boundries,
                        values.starts(),
                        values.midpoints(),
                        values.ends(),
                        values.values(),
                        values.channelColors(),
                        false,
                        true,
                        2.0);

        // Per-chromosome colors are set only when the values carry no channel colors. Channel
        // colors, when present, decide the point colors.
        if (values.channelColors() == null) {
            result.setChromosomeColors(values.chromColors());
        }
        return result;
    }

    private GenomeScatterElementable createGenomeScatterElementable(
            final double[] boundaries,
            final SamplePlotData.GenomeValues values) {

        // The current visualization mode picks either a density plot, using its gamma profile, or
        // a plain scatter of the same values.
        return probeTrackVisualization.isDensity() ?
                DensityPlotElementFactory.createDensityPlotElement(boundaries, values,
                        probeTrackVisualization.getGammaProfile()) :
                createGenomeScatterElement(boundaries, values);

    }

    /**
     * Returns an empty element when data or the probes track state is missing. Otherwise it
     * creates a new probeMovingAverageState from the track's line settings and draws the averages
     * at the CN midpoints. The field then points at the state used by this new element.
     */
    private ViewElement createMovingAverageElement(final SamplePlotData plotData) {
        ViewElement element;
        if ((plotData == null)
                || (plotData.boundries() == null)
                || (plotData.getCnValues() == null)
                || (probesPlotTrackState == null)) {
            element = new EmptyViewElement();
        } else {

            Color probeMovingAverageLineColor = probesPlotTrackState.movingAverageLineColor;
            boolean isProbeMovingAverageLineVisible = probesPlotTrackState.movingAverageLineVisible;
            double movingAverageWindowSize = probesPlotTrackState.movingAverageWindowSize;
            int movingAverageLineWidth = probesPlotTrackState.movingAverageLineWidth;

            probeMovingAverageState = new ProbeMovingAverageState(
                    probeMovingAverageLineColor,
                    isProbeMovingAverageLineVisible,
                    movingAverageWindowSize,
                    movingAverageLineWidth);

            element =
                    new GenomeConnectedPointsElement(
                            plotData.boundries(),
                            plotData.getCnValues().midpoints(),
                            plotData.getCnValues().averages(),
                            probeMovingAverageState);
        }
        return element;
    }

    /**
     * Builds a horizontal line, 2.0 wide, for each segment at its value, shifted into genome x by
     * its chromosome's boundary. For example, a segment 10..20 on a chromosome whose boundary is
     * 100 spans 110..120. With no segments or no track state it returns an empty element.
     */
    private ViewElement createSegmentElement(
            final ValuedGenome<Double> segments,
            final OrganismInfo organism,
            final PlotTrackState trackState) {

        ViewElement element;
        if ((segments == null) || (trackState == null)) {
            element = new EmptyViewElement();
        } else {
            List<ViewElement> elements = new ArrayList<>(100);
            final double[] boundaries = organism.boundaries();
            final String[] names = organism.chromosomeNames();

            final ColorRef segState;

            // Identity with bafPlotTrackState decides whether the new state object goes to the SNP
            // field or the CN field. setPreferences later mutates whichever field matches.
            if (trackState == bafPlotTrackState) {
                snpSegmentState = new ColorVisibilityState(trackState.segmentColor, trackState.segmentsVisible);
                segState = snpSegmentState;
            } else {
                segmentState =  new ColorVisibilityState(trackState.segmentColor, trackState.segmentsVisible);
                segState = segmentState;
            }

            // Names and boundaries are read by the same index. Every chromosome name must
            // therefore have a segment list in the genome, or iteration fails.
            for (int i = 0; i < names.length; i++) {
                final ValuedRegionList<Double> seg = segments.get(names[i]);

                for (ValuedRegion<Double> r : seg) {
                    elements.add(
                            new BoundedLineElement(
                                    r.start() + boundaries[i]
                                    , r.getValue()
                                    , r.end() + boundaries[i]
                                    , r.getValue()
                                    , segState
                                    , 2.0f
                            )
                    );
                }

            }

            element = new SceneElement(elements);
        }

        return element;
    }

    /**
     * Returns null without a DNA processing type or when it provides no log-ratio thresholds. In
     * CN-scaled mode, the scaled thresholds from plotData replace the log-ratio ones, but only
     * once log-ratio thresholds exist.
     */
    private List<Map<String, String>> getCallThresholds() {
        if (dnaProcessingType != null) {
            final Gender sampleGender = sample.gender().isDefined() ? sample.gender().get() : null;
            final Gender controlGender = sample.controlGender().isDefined() ? sample.controlGender().get() : null;
            List<Map<String, String>> lrThresholds = dnaProcessingType.getCNCallThresholds(
                    fileProcessingType,
                    organism,
                    sampleGender,
                    controlGender);

            if (lrThresholds != null) {
                return plotData.isCnScaledMode() ? plotData.getCnScaledCallThresholds() : lrThresholds;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private ValuedGenome<Double> getSegments(final SamplePlotData plotData) {
        return plotData.isCnScaledMode() ? plotData.getCnScaledSegments() : segments;
    }

    /**
     * Returns an empty list when there are neither CN values nor segments. Otherwise the element
     * order sets the drawing order from back to front: boundaries, diploid fills, probes,
     * baseline, segments, call bars, moving average, a y-extent element, then selection fills. It
     * also replaces scatterElement, probeScatterState, segmentState and probeMovingAverageState.
     */
    private List<ViewElement> createProbesScene(
            final OrganismInfo org,
            final SamplePlotData plotData) {

        List<ViewElement> sceneElements = new ArrayList<>();

        if ((plotData.getCnValues() == null) && !hasSegments()) {
            return sceneElements;
        }

        sceneElements.add(boundaryElements(org));

        if (!diploidRegions.isEmpty()) {
            addHighlightedViews(sceneElements, diploidRegions, DIPLOID_COLOR);
        }

        final SamplePlotData.GenomeValues cnValues = plotData.getCnValues();

        if (cnValues != null) {
            scatterElement = createGenomeScatterElementable(plotData.boundries(), cnValues);
            // Without a track state the scatter keeps the colors it got at creation.
            if (probesPlotTrackState != null) {
                probeScatterState = isRainbowColoring
                        ? new ColorVisibilityState(null, probesPlotTrackState.probesVisible)
                        : new ColorVisibilityState(probesPlotTrackState.probeColor,
                        probesPlotTrackState.probesVisible);
                scatterElement.setSoleColorRef(probeScatterState);
            }
            sceneElements.add(scatterElement);
        }

        // baseline
        boolean lrScale = !plotData.isCnScaledMode();

        // Log-ratio mode draws a black line at 0 through the points (0,0) and (10,0).
        if (lrScale) {
            double bl = 0;
            InfiniteLineElement baseline =
                    new InfiniteLineElement(
                            0
                            , bl
                            , 10
                            , bl
                            , Color.BLACK
                            , java.awt.BasicStroke.JOIN_BEVEL);
            sceneElements.add(baseline);

        } else {
            // In CN-scaled mode the baseline is copy number 2. For male samples it is a dashed
            // line at 2 over the autosomes and at 1 from the autosome end to the genome end. Other
            // samples get a solid line at 2.
            double bl = 2;
            if (sample.isMale()) {
                BoundedLineElement autoBaseline
                        = new BoundedLineElement(
                        1
                        , bl
                        , organism.autosomeSize()
                        , bl
                        , Color.BLACK
                        , InfiniteLineElement.DASH_STROKE_5_5);
                sceneElements.add(autoBaseline);

                BoundedLineElement xyBaseLine
                        = new BoundedLineElement(
                        organism.autosomeSize()
                        , 1
                        , organism.genomeSize()
                        , 1
                        , Color.BLACK
                        , InfiniteLineElement.DASH_STROKE_5_5);
                sceneElements.add(xyBaseLine);

            } else {
                InfiniteLineElement baseline
                        = new InfiniteLineElement(0, bl, 10, bl, Color.BLACK, java.awt.BasicStroke.JOIN_BEVEL);
                sceneElements.add(baseline);
            }

        }

        sceneElements.add(createSegmentElement(getSegments(plotData), org, probesPlotTrackState));

        List<Map<String, String>> callThresholds = getCallThresholds();

        if (callThresholds != null) {
            sceneElements.add(new CallBarsViewElement(organism, callThresholds, false));
        }

        sceneElements.add(createMovingAverageElement(plotData));

        // Makes the scene's y extent include -0.05..0.05 around the log-ratio baseline, even when
        // no data lies near it.
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -0.05, 0, 0.1)));

        if (!selectedRegions.isEmpty()) {
            addHighlightedViews(sceneElements, selectedRegions, SELECTION_COLOR);
        }

        return sceneElements;

    }

    /**
     * Parses the sample's stored diploid list and appends it, so calling twice adds the regions
     * twice. The fills are placed before the probe scene, so the data draws over them. probesScene
     * itself is left without them until the next rebuild.
     */
    public void addDiploidRegions(final RegionSearchService regionSearchService) {
        String diploidList = sample.dnaData().getDiploidRegions();
        diploidRegions.addAll(regionSearchService.parseRegionList(diploidList));

        List<ViewElement> views = new ArrayList<>();
        addHighlightedViews(views, diploidRegions, DIPLOID_COLOR);
        views.addAll(probesScene);
        getScatterPanel().setScene(new SceneElement(views));
    }

    public boolean hasDiploidRegions() {
        return !diploidRegions.isEmpty();
    }

    /**
     * Builds the BAF plot: boundaries, SNP scatter, a 0.5 baseline, zygosity bars when thresholds
     * exist, and SNP segments. Like createProbesScene, it replaces snpScatterElement and
     * snpProbeScatterState.
     */
    private ViewElement createSnpScene(
            final OrganismInfo org, final SamplePlotData plotData) {

        Map<String, String> zygosityThresholds =
                dnaProcessingType != null ? dnaProcessingType.getZygosityThresholds() : null;

        List<ViewElement> sceneElements = new ArrayList<>();

        sceneElements.add(boundaryElements(org));

        final SamplePlotData.GenomeValues snpValues = plotData.getSnpValues();

        if (snpValues != null) {
            snpScatterElement = createGenomeScatterElementable(plotData.boundries(), snpValues);

            if (bafPlotTrackState != null) {
                snpProbeScatterState = isRainbowColoring
                        ? new ColorVisibilityState(null, bafPlotTrackState.probesVisible)
                        : new ColorVisibilityState(bafPlotTrackState.probeColor,
                        bafPlotTrackState.probesVisible);
                snpScatterElement.setSoleColorRef(snpProbeScatterState);
            }
            sceneElements.add(snpScatterElement);
        }

        // baseline
        sceneElements.add(
                new InfiniteLineElement(
                        0
                        , .5
                        , 1
                        , .5
                        , Color.BLACK
                        , java.awt.BasicStroke.JOIN_MITER
                )
        );


        if (zygosityThresholds != null) {
            sceneElements.add(new ZygosityBarsViewElement(organism, zygosityThresholds));
        }

        sceneElements.add(createSegmentElement(snpSegments, organism, bafPlotTrackState));

        // Extends the y extent to -0.02..1.02, so points at exactly 0 or 1 are not cut off at the
        // edge.
        sceneElements.add(new EmptyViewElement(new Rectangle2D.Double(0, -0.02, 0, 1.04)));

        return new SceneElement(sceneElements);
    }

    /**
     * Places each chromosome label midway between its two boundaries, so boundaries must have one
     * more entry than chromosomes. A leading "chr" is stripped: "chr12" becomes "12". With
     * includeChromName false, every label is blank.
     */
    private Border createBorders(
            View view
            , final Insets insets
            , final OrganismInfo organism
            , final boolean includeChromName
    ) {
        double[] boundaries = organism.boundaries();
        ChromosomeInfo[] chromosomes = organism.chromosomes();

        double[] labelpositions = new double[chromosomes.length];
        String[] labels = new String[chromosomes.length];
        for (int i = 0; i < chromosomes.length; i++) {
            labelpositions[i] = (boundaries[i] + boundaries[i + 1]) / 2;
            if (includeChromName) {
                labels[i] = chromosomes[i].name;
                if (labels[i].startsWith("chr")) {
                    labels[i] = labels[i].substring(3);
                }
            } else {
                labels[i] = "";
            }
        }

        return Axes.labeledXStandardYBorder(view, insets, labels, labelpositions, boundaries, 30.0);

    }

    /**
     * Runs when plotData's scale changes, for example between log-ratio and CN-scaled mode. The
     * probe scene is rebuilt at once. Track preferences are applied again later through
     * invokeLater, because the rebuild created new state objects that do not yet carry the
     * preference settings.
     */
    private final ChangeListener scaleChangeListener = new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
            probesScene = createProbesScene(organism, plotData);
            scatterPanel.setScene((new SceneElement(probesScene)));
            SwingUtilities.invokeLater(
                    new Runnable() {
                        @Override
                        public void run() {
                            probesPlotTrackState = setPreferences(trax.findTrack("Probes"),
                                    scatterPanel,
                                    scatterElement,
                                    probeMovingAverageState,
                                    segmentState,
                                    probeScatterState);
                            bafPlotTrackState = setPreferences(trax.findTrack("BAF"),
                                    snpPanel,
                                    snpScatterElement,
                                    null,
                                    snpSegmentState,
                                    snpProbeScatterState);
                            GenomeViewPanel.this.revalidate();
                        }
                    }
            );
        }
    };

    /**
     * Only stored here. It is drawn and wired to mouse clicks on the next paint.
     */
    public void setLrCnToggle(final ToggleButton lrCnToggle) {
        this.lrCnToggle = lrCnToggle;
    }

    /**
     * Shown when there are CN values, or when the sample type model reports OGM CN, even without
     * values.
     */
    public boolean shouldBeShown() {
        return (plotData.getCnValues() != null) || sampleTypeModel.isOgmCn();
    }
}
