package bd.nexus.view.cn.drilldown.elements.sv;

import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Converts a chromosome's events to pixel views, drops those outside the view and optionally
 * assigns stacking levels.
 */
class SvEventTrackViewTransformer {
    static final int LVL_HEIGHT = 27;

    // model elements
    private final Map<Integer, SvEventDetails> chrEvents;
    private final String chromName;

    // variable helpful for skipping computing svTrack height if not relevant
    private int maxHeight;

    List<SvEventView> transformAndLayoutEvents(AffineTransform global2view, FontMetrics fm, Rectangle viewRegion, ChromosomeRegion viewChrRegion, boolean shouldCalcStacking) {
        List<SvEventView> eventViews = transformAndClipEvents(global2view, fm, viewRegion, viewChrRegion);
        if (shouldCalcStacking) {
            return calcStacking(eventViews);
        } else {
            // TODO: I don't love this interface. Consider breaking into different class for calculating max height and then reuse?
            return eventViews;
        }
    }

    int getMaxStackLevels() {
        return maxHeight;
    }

    private List<SvEventView> transformAndClipEvents(AffineTransform global2view, FontMetrics fm, Rectangle2D viewRegion, ChromosomeRegion viewChrRegion) {
        List<SvEventView> eventViews = new ArrayList<>();
        PointTransform ptXform = new PointTransform(global2view);
        for (Map.Entry<Integer, SvEventDetails> svEventEntry : chrEvents.entrySet()) {
            SvEventView eventView = SvEventView.createSvEventView(svEventEntry.getValue(), svEventEntry.getKey(), chromName, ptXform, fm, viewChrRegion, viewRegion);
            if (eventInView(eventView, viewRegion)) {
                eventViews.add(eventView);
            }
        }

        return eventViews;
    }

    private List<SvEventView> calcStacking(List<SvEventView> eventViews) {
        // sort in order can help greedy algorithm give a good initial level assignment
        eventViews.sort(Comparator.comparingDouble(o -> o.getBoundsPix().getX()));
        maxHeight = calcEventViewStacking(eventViews);
        return eventViews;
    }

    // TODO use some sort of tree instead of greedy algorithm
    private int calcEventViewStacking(List<SvEventView> sortedEventViews) {
        // At most one level per event, so the array never overflows.
        int[] endsByHeight = new int[sortedEventViews.size()]; // the height varies from zero to list size
        int nEndsByHeight = 0;

        for (SvEventView eventView : sortedEventViews) {
            int start = eventView.getBoundsPix().x;
            int height;

            // look to find level to place it at
            for (height = 0; height < nEndsByHeight; height++) {
                if (start > endsByHeight[height]) {
                    break;
                }
            }
            // expand list if we are placing in a new level
            if (height == nEndsByHeight) {
                ++nEndsByHeight;
            }
            eventView.setTrackLvl(height);
            // keep track of when stacks will be free
            endsByHeight[height] = eventView.getBoundsPix().x + eventView.getBoundsPix().width;
        }

        // Number of levels used; zero for an empty list.
        return nEndsByHeight;
    }

    private boolean eventInView(SvEventView eventView, Rectangle2D viewRegion) {
        int start = eventView.getBoundsPix().x;
        int end = eventView.getBoundsPix().x + eventView.getBoundsPix().width;
        return regionInView(start, end, viewRegion);
    }

    private boolean regionInView(int start, int end, Rectangle2D viewRegion) {
        // Overlap test with strict bounds, so an event ending exactly at the view's left edge is
        // excluded.
        return end > viewRegion.getX() && start < viewRegion.getX() + viewRegion.getWidth();
    }

    public SvEventTrackViewTransformer(Map<Integer, SvEventDetails> chrEvents, String chromName
    ) {
        this.chrEvents = chrEvents;
        this.chromName = chromName;
    }

    /** transform points from model to view based on transform rules */
    static class PointTransform {
        private final double scaleX;
        private final double translateX;

        /**
         * Keeps only x scale and translation; any shear or rotation in the transform is ignored.
         */
        private PointTransform(AffineTransform global2view) {
            scaleX = global2view.getScaleX();
            translateX = global2view.getTranslateX();
        }

        int toPixX(double globalX) {
            // Casting truncates toward zero, so negative pixel values round up, e.g. -2.7 becomes
            // -2.
            return (int) (scaleX * globalX + translateX);
        }
    }
}
