/*
 * Supplies the y-axis range and midline for the current display mode, taken from that mode's own
 * values.
 */
package bd.nexus.view.cn.aggview;

import static bd.nexus.view.AggViewDisplayMode.CALLS;

import bd.nexus.view.AggViewDisplayMode;

public class AggViewRenderOptions {

    AggViewDisplayMode currentDisplayMode = AggViewDisplayMode.CALLS;
    boolean showZygocityCalls = true;

    public double getPreferredHighYRange() {
        return currentDisplayMode.high;
    }

    public double getPreferredLowYRange() {
        if (currentDisplayMode == CALLS) {
            // In calls mode, hiding zygosity calls sets the lower bound to -2.5 instead of the
            // mode's low value.
            return showZygocityCalls ? CALLS.low : -2.5;
        } else {
            return currentDisplayMode.low;
        }
    }

    public double getPreferredMidLine() {
        return currentDisplayMode.mid;
    }

}
