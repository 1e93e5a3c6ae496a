/*
 * Builds a Swing panel that shows one row per sample across the genome, with a location ruler
 * above, a horizontal genome scroll bar below and a zoom text field, all kept in step by one
 * shared zoom coordinator. setSamples must run before the display-mode toggles or the zoom text
 * field are used, because it creates the region search service, the zoom coordinator, the probe
 * loader, the list model and the sample map that those handlers read. Toggling a probe mode stores
 * the mode in the render options shared with the cell renderer, starts a probe load for the
 * visible interval and repaints the list through its model; the chunk-loaded listener on the
 * loader repaints the list again as data arrives.
 */
package bd.nexus.view.cn.aggview;

import bd.domainentities.core.Sample;
import bd.nexus.NewHomePanel;
import bd.nexus.view.AggViewDisplayMode;
import bd.nexus.view.ViewLocationPanel;
import bd.nexus.view.ViewZoomCoordinator;
import bd.nexus.view.cn.RegionSearchService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.ui.GenomeBackgroundElement;
import legacy.bd.nexus.ui.InsertionDeletionListDisplay;
import legacy.bd.nexus.ui.MarkModel;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.ProgressAdapter;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

class AggViewMasterPanel extends JPanel {
    /**
     * Width in pixels of the sample label column; the cell renderer, the mouse listener and the
     * layout struts all use it, so the ruler and genome scroll bar line up with the data area to
     * the right of the labels.
     */
    private static final int LEFT_LABEL_INSET = 100;
    /**
     * Bounds of the row-height slider; the initial value is also the list display's starting cell
     * height.
     */
    private static final int MIN_CELL_HEIGHT = 10;
    private static final int INITIAL_CELL_HEIGHT = 70;
    private static final int MAX_CELL_HEIGHT = 500;
    private static final String LIST_DISPLAY_NAME = "Individual";

    /**
     * One listener instance, registered on the zoom coordinator, copies each new visible interval
     * into the zoom text field.
     */
    private final ZoomChangeListener zoomChangeListener = new ZoomChangeListener();
    /**
     * Shared mutable options: the cell renderer gets this same instance, so a change to
     * currentDisplayMode shows on the next repaint without rebuilding the renderer.
     */
    private final AggViewRenderOptions renderOptions = new AggViewRenderOptions();
    /**
     * Both probe actions route through toggleDisplayMode; changeDisplayMode then updates each of
     * them so their toggle state follows the current mode.
     */
    private final ChangeAggViewOptionAction showProbesAction =
            new ChangeAggViewOptionAction(AggViewDisplayMode.CNPROBES, this::toggleDisplayMode);
    private final ChangeAggViewOptionAction showZygosityProbesAction =
            new ChangeAggViewOptionAction(AggViewDisplayMode.ZYGOSITYPROBES, this::toggleDisplayMode);
    private final JTextField genomeZoomTextField = new JTextField();
    private final BdStatusBar progressBar = new BdStatusBar();
    private final JMenuBar menuBar;

    private final NewHomePanel homePanel;
    /**
     * These stay null until setSamples runs.
     */
    private ImmutableAggViewListModel<Sample> listModel = null;
    private RegionSearchService regionSearchService = null;
    private ViewZoomCoordinator zoomCoordinator = null;
    private AggViewProbesLoader probesLoader = null;
    private Map<Sample, AggViewSample> avSampleProfiles = null;

    /**
     * Only the menu bar is built here; it is added to the layout later, in
     * createSceneAndLayoutPanels.
     */
    AggViewMasterPanel(NewHomePanel homePanel) {
        super(new GridBagLayout());
        this.homePanel = homePanel;
        menuBar = new JMenuBar();
        menuBar.add(genomeZoomTextField);
        menuBar.add(new JButton(new ResetViewAction()));
        menuBar.add(new JToggleButton(showProbesAction));
        menuBar.add(new JToggleButton(showZygosityProbesAction));

        genomeZoomTextField.addActionListener(new GenomeZoomTextFieldListener());
    }

    /**
     * Turns on quality and antialiasing hints before super.paintComponent paints the background.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        super.paintComponent(g2);
    }

    /**
     * Order matters: the region search service and sample map must exist before the zoom listener
     * or probe loads use them; an empty or null sample list throws IllegalStateException before
     * any loader is created.
     */
    void setSamples(OrganismInfo organismInfo, List<AggViewSample> avSamples) {
        regionSearchService = new RegionSearchService(organismInfo);
        zoomCoordinator = createSceneAndLayoutPanels(organismInfo, avSamples);
        probesLoader = new AggViewProbesLoader(organismInfo, this);
        // The null check guards a chunk arriving when no list model exists.
        probesLoader.addDataChunkLoadedListener(() -> {
            if (listModel != null) {
                listModel.triggerRepaint();
            }
        });
        revalidate();
    }

    /**
     * From CALLS, pressing the copy-number probes toggle selects CNPROBES; pressing it again
     * returns to CALLS; pressing the zygosity toggle while CNPROBES is on switches straight to
     * ZYGOSITYPROBES.
     */
    private void toggleDisplayMode(final AggViewDisplayMode displayMode) {
        if (renderOptions.currentDisplayMode != displayMode) {
            //toggle on
            changeDisplayMode(displayMode);
        } else {
            //toggle off
            changeDisplayMode(AggViewDisplayMode.CALLS);
        }
    }

    /**
     * CALLS needs no probe data, so only the other modes start a load, covering the currently
     * visible low..high interval for every sample in the map.
     */
    private void changeDisplayMode(AggViewDisplayMode mode) {
        renderOptions.currentDisplayMode = mode;
        if (mode != AggViewDisplayMode.CALLS) {
            // Load progress is reported into the status bar placed at the bottom of the layout.
            ProgressAdapter progress = new ProgressAdapter(progressBar, true, true);
            probesLoader.load(
                    mode,
                    zoomCoordinator.getLow(),
                    zoomCoordinator.getHigh(),
                    avSampleProfiles.values(),
                    progress);
        }

        if (listModel != null) {
            listModel.triggerRepaint();
        }
        // Both actions are told the new mode so that turning one probe mode on releases the other
        // toggle.
        showProbesAction.respondToViewChanges(mode);
        showZygosityProbesAction.respondToViewChanges(mode);
    }

    /**
     * Zooms out to the full genome extent and repaints; before setSamples there is no coordinator
     * and only the repaint happens.
     */
    private class ResetViewAction extends AbstractAction {
        ResetViewAction() {
            super("Reset View");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (zoomCoordinator != null) {
                zoomCoordinator.zoomOutMax();
            }
            AggViewMasterPanel.this.repaint();
        }
    }

    /**
     * Runs when Enter is pressed in the text field; text the parser rejects leaves the current
     * view unchanged.
     */
    private class GenomeZoomTextFieldListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            final String text = genomeZoomTextField.getText();
            final ZoomRange zoomRange = zoomRangeFromString(text);
            if (zoomRange != null) {
                zoomCoordinator.setInterval(zoomRange.low, zoomRange.high);
            }
        }
    }

    /**
     * Keeps the text field showing the visible region after any zoom or scroll change.
     */
    private class ZoomChangeListener implements ChangeListener {
        @Override
        public void stateChanged(final ChangeEvent e) {
            if (zoomCoordinator != null) {
                final String text = zoomRangeAsString(zoomCoordinator.getLow(), zoomCoordinator.getHigh());
                genomeZoomTextField.setText(text);
            }
        }
    }

    private static class ZoomRange {
        final double low;
        final double high;

        ZoomRange(final double low, final double high) {
            this.low = low;
            this.high = high;
        }
    }

    /**
     * Returns null when the region parser throws IllegalArgumentException, which the caller treats
     * as "ignore input"; the pair's first value is the low position and the second the high one.
     */
    private ZoomRange zoomRangeFromString(final String text) {
        try {
            final Pair<Double, Double> range = regionSearchService.rangeStringToGenomePosition(text);
            return new ZoomRange(range.first, range.second);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    private String zoomRangeAsString(final double low, final double high) {
        return regionSearchService.genomeRangeToString(low, high);
    }

    /**
     * Copies the given list once, so later changes to the caller's list do not alter the rows
     * shown.
     */
    static class ImmutableAggViewListModel<T> extends AbstractListModel<T> {
        private final List<T> elements;

        ImmutableAggViewListModel(List<T> elements) {
            this.elements = new ArrayList<>(elements);
        }

        @Override
        public T getElementAt(final int index) {
            return elements.get(index);
        }

        @Override
        public int getSize() {
            return elements.size();
        }

        /**
         * Fires a contents-changed event over all rows even though the data is unchanged, which
         * makes the JList repaint its cells after display options or probe data change.
         */
        void triggerRepaint() {
            fireContentsChanged(this, 0, getSize());
        }
    }

    /**
     * LinkedHashMap keeps the input order, which becomes the row order; for input [A1, B, A2]
     * sharing sample A, the keys are A, B and A maps to A2, keeping A's first position.
     */
    private Map<Sample, AggViewSample> getAVSampleProfiles(List<AggViewSample> avSamples) {
        final Map<Sample, AggViewSample> result = new LinkedHashMap<>();
        for (final AggViewSample avSample : avSamples) {
            final Sample key = avSample.sample;
            result.put(key, avSample);
        }
        return result;
    }

    /**
     * Besides returning the coordinator, this assigns the listModel and avSampleProfiles fields
     * and adds every child component to this panel.
     */
    private ViewZoomCoordinator createSceneAndLayoutPanels(OrganismInfo organismInfo, List<AggViewSample> avSamples) {
        if (avSamples == null || avSamples.isEmpty()) {
            throw new IllegalStateException("no avSamples");
        }

        avSampleProfiles = getAVSampleProfiles(avSamples);
        final ArrayList<Sample> samples = new ArrayList<>(avSampleProfiles.keySet());
        final ChromosomeInfo[] chromosomes = organismInfo.chromosomes();

        // //////////////////////////
        // Create list model.
        // //////////////////////////
        listModel = new ImmutableAggViewListModel<>(samples);

        // //////////////////////////
        // Create genome background element to paint background from.
        // //////////////////////////
        final MarkModel markModel = new MarkModel();
        // One background element is shared by the location panel and the cell renderer, so both
        // paint the same chromosome backdrop.
        final GenomeBackgroundElement genomeBackgroundElement = new GenomeBackgroundElement(organismInfo, markModel, false);

        // //////////////////////////
        // Create location panel.
        // //////////////////////////
        final ViewLocationPanel locationPanel = new ViewLocationPanel(chromosomes, organismInfo.boundaries(), genomeBackgroundElement, true);

        final AggViewListCellRenderer cellRenderer = new AggViewListCellRenderer(
                organismInfo,
                avSampleProfiles,
                LEFT_LABEL_INSET,
                genomeBackgroundElement,
                renderOptions
        );
        final InsertionDeletionListDisplay listDisplay = new InsertionDeletionListDisplay(
                LIST_DISPLAY_NAME,
                listModel,
                INITIAL_CELL_HEIGHT,
                cellRenderer
        );

        final JScrollBar genomeScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);

        final JSlider cellHeightSlider = new JSlider(MIN_CELL_HEIGHT, MAX_CELL_HEIGHT, INITIAL_CELL_HEIGHT);
        // Moving the slider resizes every row of the list display.
        cellHeightSlider.addChangeListener(e -> listDisplay.setCellHeight(cellHeightSlider.getValue()));

        // The coordinator's full range is the whole genome size, which zoomOutMax returns to.
        final ViewZoomCoordinator zoomCoordinator = new ViewZoomCoordinator(organismInfo.genomeSize());

        // The ruler and the list cells get the same interval model, so a zoom made in either one
        // changes the interval for both.
        locationPanel.setupToolManager(zoomCoordinator.getIntervalModel());

        final ZoomTool listZoom = cellRenderer.setupZoomToolManager(zoomCoordinator.getIntervalModel());

        // Added to the list before the forwarder, and both listeners receive each list mouse
        // event.
        final AggViewMouseListener customMouseAdapter = new AggViewMouseListener(
                homePanel,
                listDisplay,
                listModel,
                LEFT_LABEL_INSET,
                listZoom.getCursor());
        listDisplay.list.addMouseListener(customMouseAdapter);
        listDisplay.list.addMouseMotionListener(customMouseAdapter);

        // Redispatches the list's mouse events to the renderer component so the renderer, which
        // paints the cells, also receives the mouse input.
        final AggViewMouseListener.MouseEventForwarder forwarder =
                new AggViewMouseListener.MouseEventForwarder(listDisplay.renderer);
        listDisplay.list.addMouseListener(forwarder);
        listDisplay.list.addMouseMotionListener(forwarder);

        // The scroll bar shares the coordinator's range model, so dragging it pans the visible
        // interval.
        genomeScrollBar.setModel(zoomCoordinator.getBoundedRangeModel());
        zoomCoordinator.addChangeListener(zoomChangeListener);
        zoomCoordinator.addView(locationPanel.getView());
        zoomCoordinator.addView(listDisplay.view());
        // Registering this panel means zoom changes repaint the whole panel, not only the
        // registered views.
        zoomCoordinator.addRepaintComponent(this);

        // Create a horizontal rule.
        final JPanel horizontalLine = new JPanel();
        horizontalLine.setMinimumSize(new Dimension(0, 1));
        horizontalLine.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
        horizontalLine.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        horizontalLine.setBackground(Color.GRAY);

        // A single constraints object is reused, so each field is reset before every add; columns
        // are 0 for the label inset, 1 for genome data and 2 for the vertical scroll bar.
        final GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;

        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        add(menuBar, c);

        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        // The strut fills column 0 so the ruler in column 1 starts exactly LEFT_LABEL_INSET pixels
        // in, over the data area of each row.
        add(Box.createHorizontalStrut(LEFT_LABEL_INSET), c);

        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        add(locationPanel, c);

        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 0.0;
        add(horizontalLine, c);

        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // The list row is the only one with weighty 1, so it takes all spare vertical space; it
        // spans columns 0 and 1 because its cells draw their own labels.
        add(listDisplay.main, c);

        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 1.0;
        // The vertical scroll bar sits in column 2, to the right of the list.
        add(listDisplay.verticalScrollBar, c);

        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        // Another inset strut keeps the genome scroll bar in column 1, aligned with the ruler and
        // data area.
        add(Box.createHorizontalStrut(LEFT_LABEL_INSET), c);

        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        add(genomeScrollBar, c);

        c.gridx = 0;
        c.gridy = 5;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        add(cellHeightSlider, c);

        c.gridx = 0;
        c.gridy = 6;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        add(Box.createHorizontalStrut(LEFT_LABEL_INSET), c);

        c.gridx = 0;
        c.gridy = 7;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        add(progressBar, c);

        return zoomCoordinator;
    }

}
