/*
 * Paints a three-point connected line into a 40×10 image with an identity transform. It then
 * checks that pixels between the points carry the line colour, so consecutive points on one
 * chromosome are joined.
 */
package bd.nexus.view.cn.drilldown.genomeview;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.junit.Test;

/** The genome view's moving-average line joins every probe to the next one on its chromosome. */
public class GenomeMovingAverageTest {

    @Test
    public void threePointsGiveOneUnbrokenLine() {
        GenomeConnectedPointsElement line = new GenomeConnectedPointsElement(new double[] {0},
                new IntBuffer[] {IntBuffer.wrap(new int[] {10, 20, 30})},
                new FloatBuffer[] {FloatBuffer.wrap(new float[] {5, 5, 5})},
                new ProbeMovingAverageState(Color.RED, true, 1000, 1));
        BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        line.paint(g, new AffineTransform(), new Rectangle(0, 0, 40, 10), new Rectangle(0, 0, 40, 10));
        g.dispose();
        // x = 15 and 25 fall between the points at 10, 20 and 30, all at y 5, so red there means
        // both segments were drawn.
        assertEquals(Color.RED.getRGB(), image.getRGB(15, 5));
        assertEquals(Color.RED.getRGB(), image.getRGB(25, 5));
    }
}
