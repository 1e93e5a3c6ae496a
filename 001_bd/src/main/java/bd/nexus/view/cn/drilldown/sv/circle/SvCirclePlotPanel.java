/*
 * Swing panel that renders the SV circle plot and turns mouse input into highlighting, tooltips
 * and navigation. The create method assembles the shared pieces: a PlotDim for the initial event
 * size, a PaintedEntityManager, a HighlightManager and a PlotPainter. The constructor then wires
 * these to TooltipManager, SelectionManager and PlotMouseListener. Each paint rebuilds the
 * geometry from the current size, passes it to the painted-entity manager and then lets the
 * painter draw, so mouse lookups follow what was drawn last. Filter changes, call-data changes,
 * highlight changes and a new event size each trigger a repaint. setSampleReviewTabs must be
 * called before any click selects a chromosome or translocation, because the switch to the tracks
 * tab reads that field.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.SampleReviewTabs;
import bd.nexus.view.cn.drilldown.callmodel.CallDataChangeEvent;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.GenomeDataColumn;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModelColumnManager;
import bd.nexus.view.cn.drilldown.coordination.ModelFilterChangeListener;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.nexus.view.cn.drilldown.tracks.CallIndexCache;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.track.Trax;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Function;

import javax.swing.JPanel;
import javax.swing.RowFilter;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.sampledrilldown.CalledChromosomeElement;

public class SvCirclePlotPanel extends JPanel
        implements ModelFilterChangeListener {

    /**
     * Call-type code for sequence variants, passed to the preferences to look up a colour for each
     * call value.
     */
    private static final int SEQ_VAR_CALL_TYPE_INT = CallDetails.CallType.SEQVAR.getCallTypeInt();

    private final OrganismInfo organism;
    private final PaintedEntityManager paintedEntityManager;
    private final PlotPainter painter;
    /**
     * Read on every paint, so setCalledEventSize changes the geometry of the next paint.
     */
    private CalledChromosomeElement.CalledEventSize calledEventSize;
    /**
     * Stays null until setSampleReviewTabs is called, and selectTracksTab dereferences it.
     */
    private SampleReviewTabs sampleReviewTabs;

    private SvCirclePlotPanel(OrganismInfo organism,
                              PaintedEntityManager paintedEntityManager,
                              PlotPainter painter,
                              CalledChromosomeElement.CalledEventSize calledEventSize,
                              TracksController tracksController,
                              Trax trax,
                              Function<SvEventDetails, String> genesColCellValFunc,
                              HighlightManager highlightManager) {
        this.organism = organism;
        this.paintedEntityManager = paintedEntityManager;
        this.painter = painter;
        this.calledEventSize = calledEventSize;
        initPlotPanel(tracksController, trax, genesColCellValFunc, highlightManager);
    }

    public static SvCirclePlotPanel create(OrganismInfo organism,
                                           CallIndexCache callIndexCache,
                                           ValuedGenome<Integer> allCnCalls,
                                           ValuedGenome<Integer> allSnpCalls,
                                           ValuedGenome<Integer> allSeqVarCalls,
                                           TracksController tracksController,
                                           CalledChromosomeElement.Preferences calledChromPrefs,
                                           Trax trax,
                                           SampleCallModelColumnManager columnManager) {
        // This first PlotDim uses only the organism and event size. paintToDim replaces it with
        // one sized to the panel on every paint.
        PlotDim plotDim = PlotDim.create(organism, calledChromPrefs.getEventSize());
        PaintedEntityManager paintedEntityManager = new PaintedEntityManager(plotDim);
        HighlightManager highlightManager = new HighlightManager();
        CalledChromosomeElement.CalledEventSize calledEventSize = calledChromPrefs.getEventSize();
        // Colours for sequence variants are looked up through the preferences each time the
        // function is applied, using the sequence-variant call type.
        Function<Integer, Color> seqVarColorFromType =
                callValue -> calledChromPrefs.getCallColor(SEQ_VAR_CALL_TYPE_INT, callValue);
        PlotPainter painter =
                new PlotPainter(
                        organism, callIndexCache, allCnCalls, allSnpCalls, allSeqVarCalls, tracksController,
                        seqVarColorFromType, highlightManager, paintedEntityManager);
        // Wrapped as a function so that TooltipManager only needs to map an SvEventDetails to text
        // and never sees the column manager.
        Function<SvEventDetails, String> genesColCellValFunc =
                svEventDetails -> getGenesColumnCellValue(columnManager, svEventDetails);
        return new SvCirclePlotPanel(organism, paintedEntityManager, painter, calledEventSize, tracksController,
                trax, genesColCellValFunc, highlightManager);
    }

    /**
     * Returns the Genes column cell value for an SV event.
     *
     * @param columnManager  column manager
     * @param svEventDetails SV event
     * @return Genes column cell value for the SV event
     */
    private static String getGenesColumnCellValue(SampleCallModelColumnManager columnManager, SvEventDetails svEventDetails) {
        // Returns an empty string when the column manager has no Genes column. Otherwise the
        // column's value is cast to String, and the tooltip code relies on that string.
        @SuppressWarnings({"rawtypes", "unchecked"})
        GenomeDataColumn<?, ?> genesColumn = (GenomeDataColumn) columnManager.getStaticDelegatedColumn(ColumnIdentifier.GENES);
        return genesColumn == null ? "" : (String) genesColumn.getValueAt(svEventDetails);
    }

    private void initPlotPanel(TracksController tracksTable, Trax trax, Function<SvEventDetails, String> genesColCellValFunc,
                               HighlightManager highlightManager) {
        setBackground(Color.WHITE);
        setOpaque(true);
        // Highlight changes repaint the panel so the highlighted entity is redrawn.
        highlightManager.addChangeListener(this::repaint);
        TooltipManager tooltipManager = new TooltipManager(this, tracksTable, genesColCellValFunc);
        // SelectionManager gets selectTracksTab as its Runnable, so its tab switch goes through
        // sampleReviewTabs.
        SelectionManager selectionManager = new SelectionManager(trax, this::selectTracksTab, tracksTable);
        // One listener handles both click and motion events. It shares paintedEntityManager so it
        // can match the pointer against the entities painted last.
        PlotMouseListener mouseListener =
                new PlotMouseListener(highlightManager, tooltipManager, selectionManager, paintedEntityManager);
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);
    }

    private void selectTracksTab() {
        sampleReviewTabs.setSelectedTab(PrefTree.TabSelection.TRACKS);
    }

    public void setCalledEventSize(CalledChromosomeElement.CalledEventSize calledEventSize) {
        this.calledEventSize = calledEventSize;
        repaint();
    }

    @Override
    public void filterChanged(RowFilter<SampleCallModel, Integer> rowFilter) {
        repaint();
    }

    @Override
    public void callDataChanged(CallDataChangeEvent event) {
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        paintToDim(g2, getWidth(), getHeight());
    }

    /**
     * Takes explicit dimensions instead of the panel's own size, so a caller can draw the plot
     * into any Graphics2D at any size. Doing so also replaces the geometry held by the
     * painted-entity manager.
     */
    void paintToDim(Graphics2D g2, int width, int height) {
        setRenderingHints(g2);
        PlotDim plotDim = PlotDim.create(organism, calledEventSize, width, height);
        // Resetting before painting gives the manager the same geometry the painter is about to
        // draw with.
        paintedEntityManager.reset(plotDim);
        painter.paint(g2, plotDim);
    }

    private void setRenderingHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Pure stroke control turns off stroke normalization, so thin stalks and ticks are drawn
        // at their exact computed positions.
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public void setSampleReviewTabs(SampleReviewTabs sampleReviewTabs) {
        this.sampleReviewTabs = sampleReviewTabs;
    }
}
