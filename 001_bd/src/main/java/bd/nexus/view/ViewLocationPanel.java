/*
 * Builds a strip that shows chromosome names in a top band and, when the view is zoomed in far
 * enough, a coordinate ruler beneath them. A listener on the view asks the ruler element after
 * each change whether it should show. It then grows the panel from 25 to 45 pixels or shrinks it
 * back, though heights are applied only when the panel manages its own height. Once
 * setupToolManager has been called, moving the mouse over the top 25 pixels selects the zoom tool
 * and anywhere lower selects the pan tool.
 */
package bd.nexus.view;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.View;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

public class ViewLocationPanel extends ViewerPanel {

    /**
     * Height of the names band alone; also the pointer boundary between zoom and pan and the
     * height the ruler must exceed to paint.
     */
    private static final int PARTIAL_HEIGHT = 25;
    private static final int FULL_HEIGHT = 45;

    private final ViewChangeListener viewChangeListener = new ViewChangeListener();
    private ViewGenomeCoordsElement genomeCoordsElement = null;
    /**
     * Current height state, so the clamp methods act only on an actual change.
     */
    private boolean isFullHeight = false;
    private boolean manageHeightInternally;


    public ViewLocationPanel(ChromosomeInfo[] chromosomes, double[] chromOffsets,
                             ViewElement backgroundViewElement, boolean manageHeightInternally) {
        this.manageHeightInternally = manageHeightInternally;
        // The scene must be built before the listener is added, because createScene assigns
        // genomeCoordsElement, which the listener consults.
        setScene(createScene(chromosomes, chromOffsets, backgroundViewElement));
        View view = getView();
        view.addChangeListener(viewChangeListener);
        setInternalHeight(PARTIAL_HEIGHT);
    }

    /**
     * Both clamp methods set the height, flip the flag and call revalidate only when the height
     * really changes, so frequent view events don't trigger a layout pass each time.
     */
    private void clampAtPartialHeight() {
        if (isFullHeight)
        {
            setInternalHeight(PARTIAL_HEIGHT);
            isFullHeight = false;
            revalidate();
        }

    }

    private void clampAtFullHeight() {
        if (!isFullHeight)
        {
            setInternalHeight(FULL_HEIGHT);
            isFullHeight = true;
            revalidate();
        }

    }

    private class ViewChangeListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            if (genomeCoordsElement!=null) {
                // This call also updates the ruler's stored flag, which is what switches ruler
                // painting on and off.
                if (genomeCoordsElement.shouldBeShown(getView())) {
                    clampAtFullHeight();
                }
                else {
                    clampAtPartialHeight();
                }
            }
        }
    }


    private void setInternalHeight(int height) {
        // When height is not managed internally, no size hints are set and the enclosing layout
        // decides the height; the ruler then paints whenever that height exceeds 25 pixels.
        if (manageHeightInternally) {
            setMinimumSize(new Dimension(0, height));
            // A width of Integer.MAX_VALUE lets layouts stretch the strip horizontally while min,
            // preferred and max keep the height fixed.
            setPreferredSize(new Dimension(Integer.MAX_VALUE, height));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        }
    }

    private class ToolSwitchListener extends ContinuousMouseAdapter {

        private final ActionEvent zoomToolActionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, "Zoom");
        private final ActionEvent panToolActionEvent = new ActionEvent(this, ActionEvent.ACTION_FIRST, "Pan");
        private final ToolManager.MouseToolAction zoomToolAction;
        private final ToolManager.MouseToolAction panToolAction;
        /**
         * Last tool activated, so a mouse move fires an action only when the pointer crosses
         * between bands.
         */
        private ToolManager.MouseToolAction lastToolAction = null;

        ToolSwitchListener(ToolManager.MouseToolAction zoomToolAction, ToolManager.MouseToolAction panToolAction) {
            this.zoomToolAction = zoomToolAction;
            this.panToolAction = panToolAction;
        }

        public void mouseMoved(ContinuousMouseEvent e) {
            // Rows 0 to 25 inclusive, the names band, pick zoom; every row below picks pan.
            if (e.screenY() <= PARTIAL_HEIGHT) {
                if (lastToolAction !=zoomToolAction)
                {
                    zoomToolAction.actionPerformed(zoomToolActionEvent);
                    lastToolAction = zoomToolAction;
                }
            }
            else {
                if (lastToolAction !=panToolAction)
                {
                    panToolAction.actionPerformed(panToolActionEvent);
                    lastToolAction = panToolAction;
                }
            }
        }

    }

    /**
     * Registers zoom and pan tools on the same interval model and installs the manager's painter
     * as the top layer. It routes mouse events both to the manager and to the band-based tool
     * switcher.
     */
    public ToolManager setupToolManager(ContinuousIntervalModel intervalModel) {
        ToolManager toolManager = new ToolManager(this);
        ZoomTool zoomTool = new ZoomTool(this, true, intervalModel, false, null);
        ToolManager.MouseToolAction zoomToolAction = toolManager.addTool(zoomTool, "Zoom", zoomTool.icon, zoomTool.icon);
        PanTool panTool = new PanTool(getView(), true,  intervalModel, false, null);
        ToolManager.MouseToolAction panToolAction = toolManager.addTool(panTool, "Pan", PanTool.icon, PanTool.icon);
        setTopLayer(toolManager.painter());
        addContinuousMouseListener(toolManager);
        addContinuousMouseListener(new ToolSwitchListener(zoomToolAction, panToolAction));
        return toolManager;
    }

    private SceneElement createScene(ChromosomeInfo[] chromosomes, double[] chromOffsets, ViewElement backgroundViewElement) {
        String[] shortNames = new String[chromosomes.length];
        String[] fullNames = new String[chromosomes.length];
        for (int i = 0; i < chromosomes.length; i++) {
            shortNames[i] = chromosomes[i].shortName();
            fullNames[i] = chromosomes[i].name;
        }
        // Names are centred 12.5 pixels down, the middle of the 25-pixel band.
        double yCen = 12.5;
        ViewRegionNamesElement chromosomeNamesElement = new ViewRegionNamesElement(chromOffsets, yCen, shortNames, fullNames);
        // Ruler labels centre at 7/9 of the panel height, 35 pixels on a 45-pixel panel, below the
        // names band.
        double textCenterY = 7.0 / 9;
        genomeCoordsElement = new ViewGenomeCoordsElement(chromosomes, chromOffsets, PARTIAL_HEIGHT, textCenterY);
        return new SceneElement(new ViewElement[] {
                backgroundViewElement,
                chromosomeNamesElement,
                genomeCoordsElement,
        });
    }
}
