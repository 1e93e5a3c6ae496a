package bd.nexus.view.cn.drilldown.genomeview;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import legacy.bd.ui.continuous.ViewElementAdapter;

/*
 * Draws Moving Average on the Genome View of the App
 * 
 * 
 */

public class GenomeConnectedPointsElement extends ViewElementAdapter {
    /**
     * One start offset for each chromosome, indexed the same way as positions and values.
     */
    private double[] boundries; // Bounds on the GLOBALBOUNDS for each chr
                        // startPosition
    private IntBuffer[] positions; // list of base pairs
    private FloatBuffer[] values; // list of values
    /**
     * Counts positions over all non-null chromosomes; zero means paint draws nothing.
     */
    private int totalSize; // total number of points
    private ProbeMovingAverageState movingAverageState;

    /**
     * 
     * @param boundries
     *            The linear positions in [0, 1] that each chr starts at
     * @param positions
     *            the positions along each chr
     * @param values
     *            the values at the position
     */

    public GenomeConnectedPointsElement(double[] boundries, IntBuffer[] positions, FloatBuffer[] values,
            ProbeMovingAverageState movingAverageState) {
        this.boundries = boundries;
        this.positions = positions;
        this.values = values;
        this.movingAverageState = movingAverageState;

        // Computed once, so changes made to the buffers later are not reflected in this count.
        totalSize = 0;
        for (int i = 0; i < positions.length; i++) {
            IntBuffer xval = positions[i];
            if (xval != null)
                totalSize += xval.limit();
        }
    }

    @Override
	@SuppressWarnings({ "unused" })
	public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        // Returns early when there is no data or the layer is hidden, before any graphics state is
        // changed.
        if (totalSize == 0 || !movingAverageState.isVisible())
            return;

        g.setColor(movingAverageState.getColor());
        g.setStroke(new BasicStroke(movingAverageState.getLineWidth()));
        double sx = global2view.getScaleX();
        double sy = global2view.getScaleY();
        double tx = global2view.getTranslateX();
        double ty = global2view.getTranslateY();
        double currentBase = 0;
        // The path is created and drawn but nothing is ever added to it; the lines come from the
        // drawLine calls.
        GeneralPath p = new GeneralPath(GeneralPath.WIND_NON_ZERO, totalSize + 2);

        for (int chr = 0; chr < positions.length; chr++) {
            // Position j on this chromosome maps to global x = boundary + position before it is
            // transformed.
            currentBase = boundries[chr];
            IntBuffer currX = positions[chr];
            FloatBuffer currY = values[chr];
            // chromosomes without data are skipped
            if (currX == null || currY == null)
                continue;

            // Each point is joined to the one before it (0-1, 1-2, ...), forming one connected
            // line per chromosome.
            for (int j = 1; j < currX.limit(); j++) {
                double adjX = currentBase + currX.get(j - 1);
                // Applies only scale and translation, so any shear or rotation in global2view is
                // ignored.
                int x1 = (int) (sx * adjX + tx);
                int y1 = (int) (sy * currY.get(j - 1) + ty);

                adjX = currentBase + currX.get(j);
                int x2 = (int) (sx * adjX + tx);
                int y2 = (int) (sy * currY.get(j) + ty);

                g.drawLine(x1, y1, x2, y2);
            }
        }
        g.draw(p);
    }
}
