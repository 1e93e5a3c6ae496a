package bd.nexus.acmg.autofill;

import bd.nexus.RegionManager;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

/**
 * Interval tests between the event and the regions of a region file (same chromosome).
 */
final class OverlapGeometry {
    private OverlapGeometry() {
    }

    /**
     * Closed intervals: event 100-200 and region 200-300 overlap.
     */
    static boolean overlaps(ChromosomeRegion event, ValuedRegion<?> r) {
        return r.start() <= event.end() && r.end() >= event.start();
    }

    /** The region lies completely within the event. */
    static boolean regionWithinEvent(ChromosomeRegion event, ValuedRegion<?> r) {
        return r.start() >= event.start() && r.end() <= event.end();
    }

    /** The event lies completely within the region. */
    static boolean eventWithinRegion(ChromosomeRegion event, ValuedRegion<?> r) {
        return event.start() >= r.start() && event.end() <= r.end();
    }

    /** A breakpoint of the event falls inside the region (the region is cut by the event). */
    static boolean hasBreakpointIn(ChromosomeRegion event, ValuedRegion<?> r) {
        // A breakpoint must fall strictly inside the region's span. Region 100-300 with event
        // 100-200 is cut only at 200, which still gives true. Region 100-200 with the same event
        // is not cut.
        return (r.start() < event.start() && event.start() <= r.end())
            || (r.start() <= event.end() && event.end() < r.end());
    }

    static String name(ValuedRegion<RegionManager.RegionValue> r) {
        // A null annotation becomes the text "null".
        return String.valueOf(r.getValue().getAnnotation()).trim();
    }
}
