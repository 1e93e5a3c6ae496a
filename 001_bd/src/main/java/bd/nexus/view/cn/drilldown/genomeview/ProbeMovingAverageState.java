/*
 * Extends the color and visibility state with a window size and a line width for the
 * moving-average overlay. GenomeConnectedPointsElement reads the color, visibility and line width
 * when it paints; all values are mutable through setters.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.Color;

/*
 * Keeps track of the state of Moving Average on GenomeView
 * 
 * 
 */

public class ProbeMovingAverageState extends ColorVisibilityState {

    private double windowSize;
    private int lineWidth;

    ProbeMovingAverageState(Color color, boolean isVisible, double windowSize, int lineWidth) {
        super(color, isVisible);
        this.windowSize = windowSize;
        this.lineWidth = lineWidth;
    }

    public double getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(double val) {
        windowSize = val;
    }

    /**
     * Read by GenomeConnectedPointsElement as the BasicStroke width for the drawn moving-average
     * line.
     */
    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int val) {
        lineWidth = val;
    }
}
