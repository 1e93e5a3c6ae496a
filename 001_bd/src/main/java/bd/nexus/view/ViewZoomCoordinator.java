/*
 * Keeps one shared horizontal interval in step with a set of views and repaints registered
 * components whenever it changes. The interval model is the single source of truth: its listener
 * pushes every change out to each view. Each view's listener pushes user-driven view changes back
 * into the model. A flag on the view listener stops the model's own push from echoing back as a
 * new interval. A static helper also wires up a zoom tool whose drag rectangle is shown as two
 * dashed vertical lines.
 */
package bd.nexus.view;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.continuous.BoundedLineElement;
import legacy.bd.ui.continuous.CompositeViewElement;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.ContinuousWrappedBoundedRangeModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewerPanel;
import legacy.bd.ui.continuous.tool.ToolManager;
import legacy.bd.ui.continuous.tool.ZoomTool;

public class ViewZoomCoordinator {

    /**
     * Widens the range by just under half a unit at each end, so with genomeSize 1000 the model
     * spans 0.51 to 1000.49.
     */
    private static final double GENOME_MARGIN = 0.49;
    private final IntervalChangeListener intervalChangeListener = new IntervalChangeListener();
    private final ViewChangeListener viewChangeListener = new ViewChangeListener();
    private final ArrayList<SettableView> views = new ArrayList<SettableView>();
    private final ArrayList<Component> repaintComponents = new ArrayList<Component>();
    private final ContinuousIntervalModel intervalModel;
    private final BoundedRangeModel boundedRangeModel;

    public ViewZoomCoordinator(double genomeSize) {
        double imMin = 1 - GENOME_MARGIN;
        double imMax = genomeSize + GENOME_MARGIN;
        // All four values are the widened ends, so the starting interval covers the whole range.
        this.intervalModel = new ContinuousIntervalModel(imMin, imMin, imMax, imMax);
        intervalModel.addChangeListener(intervalChangeListener);
        // Exposes the same interval as a Swing BoundedRangeModel, so components that take one read
        // and move this interval.
        boundedRangeModel = new ContinuousWrappedBoundedRangeModel(intervalModel, 1024);
    }

    public void zoomOutMax() {
        // Sets the visible interval to the model's full range.
        intervalModel.setInterval(intervalModel.getMin(), intervalModel.getMax());
    }

    public ContinuousIntervalModel getIntervalModel() {
        return intervalModel;
    }

    public BoundedRangeModel getBoundedRangeModel() {
        return boundedRangeModel;
    }

    public void addChangeListener(ChangeListener changeListener) {
        intervalModel.addChangeListener(changeListener);
    }

    public void setInterval(double low, double high) {
        intervalModel.setInterval(low, high);
    }

    public double getLow() {
        return intervalModel.getLow();
    }

    public double getHigh() {
        return intervalModel.getHigh();
    }

    public void addView(SettableView view) {
        views.add(view);
        // Syncs the view before its listener is attached, so this first range push cannot feed
        // back into the model.
        view.setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
        view.addChangeListener(viewChangeListener);
    }

    public void addRepaintComponent(Component repaintComponent) {
        repaintComponents.add(repaintComponent);
    }

    private class IntervalChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {
            // Suppress view feedback while pushing the interval to the views
            try {
                // Each setGlobalXRange below fires the view's change event, and without this flag
                // it would call setInterval again while this notification is still running.
                viewChangeListener.isEnabled = false;
                for (SettableView v : views) {
                    v.setGlobalXRange(intervalModel.getLow(), intervalModel.getHigh());
                }
            } finally {
                // Re-enables in finally so that a view which throws does not leave feedback
                // switched off for good.
                viewChangeListener.isEnabled = true;
            }
            for (Component repaintComponent : repaintComponents) {
                repaintComponent.repaint();
            }
        }
    }

    private class ViewChangeListener implements ChangeListener {

        /**
         * Only IntervalChangeListener clears this, and only while it pushes the interval out to
         * the views.
         */
        boolean isEnabled = true;

        @Override
        public void stateChanged(ChangeEvent e) {
            if (isEnabled) {
                SettableView view = (SettableView) e.getSource();
                Rectangle2D rect = view.globalRect();
                // Clamps the view's extent to the model's bounds only for this comparison, so a
                // view that already shows the current interval causes no redundant setInterval.
                double low = Math.max(rect.getMinX(), intervalModel.getMin());
                double high = Math.min(rect.getMaxX(), intervalModel.getMax());
                if (low != intervalModel.getLow() || high != intervalModel.getHigh()) {
                    intervalModel.setInterval(rect.getMinX(), rect.getMaxX());
                }
            }
        }
    }

    /**
     * Works only on the arguments, so it can run without a coordinator; it returns the zoom tool
     * after making it the panel's active tool.
     */
    public static ZoomTool setupZoomToolManager(ContinuousIntervalModel intervalModel, ViewerPanel viewerPanel) {
        ToolManager toolManager = new ToolManager(viewerPanel);
        ZoomTool zoomTool = new ZoomTool(viewerPanel, true, intervalModel, false, null, true);
        zoomTool.setCustomPainter(new CompositeViewElement<Rectangle2D>() {
            @Override
            public void updateElement(Rectangle2D rect) {
                double left = rect.getX();
                double right = rect.getX() + rect.getWidth();
                double top = rect.getY();
                double bottom = rect.getY() + rect.getHeight();

                // Drops the previous pair of lines so only the current rectangle's edges are
                // drawn.
                clearElements();

                BoundedLineElement leftLine = new BoundedLineElement(left, top, left, bottom, ZoomTool.defaultPainterColor, ZoomTool.dashedStroke);
                BoundedLineElement rightLine = new BoundedLineElement(right, top, right, bottom, ZoomTool.defaultPainterColor, ZoomTool.dashedStroke);
                addViewElement(leftLine);
                addViewElement(rightLine);
            }

            public void disableElement() {
                clearElements();
            }
        });
        ToolManager.MouseToolAction zoomToolAction = toolManager.addTool(zoomTool, "Zoom", zoomTool.icon, zoomTool.icon);
        viewerPanel.setTopLayer(toolManager.painter());
        viewerPanel.addContinuousMouseListener(toolManager);
        // Fires the tool's action by hand so Zoom is already selected when the panel first shows.
        ActionEvent zoomToolActionEvent = new ActionEvent(viewerPanel, ActionEvent.ACTION_PERFORMED, "Zoom");
        zoomToolAction.actionPerformed(zoomToolActionEvent);
        viewerPanel.setCursor(zoomTool.getCursor());
        return zoomTool;
    }
}
