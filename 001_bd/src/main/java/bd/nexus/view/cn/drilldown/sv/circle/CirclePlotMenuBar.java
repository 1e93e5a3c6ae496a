/*
 * Overrides createImage to render the circle plot panel into an RGB image with a white background,
 * using the panel height and a width capped relative to that height.
 */
package bd.nexus.view.cn.drilldown.sv.circle;

import bd.nexus.view.cn.drilldown.ExportCopyMenuBar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Adds export functionality to a {@link SvCirclePlotPanel}
 * TODO: we should create a single universal menu bar
 */
public class CirclePlotMenuBar extends ExportCopyMenuBar {
    private static final double MAX_IMAGE_ASPECT_RATIO = 1.2;

    private final SvCirclePlotPanel mainPlot;

    CirclePlotMenuBar(final SvCirclePlotPanel mainPlot, final String sampleName) {
        super(sampleName, "Circos Plot");
        this.mainPlot = mainPlot;
    }

    /**
     * Constructs an image corresponding to the displayed plot
     */
    @Override
    public BufferedImage createImage() {
        final double imageHeight = mainPlot.getHeight();
        // The width is the panel width but never more than 1.2 times the height. For example, an
        // 800x500 panel gives min(800, 600) = 600 pixels wide. The int casts below truncate any
        // fractional part.
        final double imageWidth = Math.min(mainPlot.getWidth(), imageHeight * MAX_IMAGE_ASPECT_RATIO);
        BufferedImage image = new BufferedImage(
            (int) imageWidth, (int) imageHeight, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // A new TYPE_INT_RGB image starts out black, so it is filled white before the plot is
        // painted over it.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        mainPlot.paintToDim((Graphics2D) g, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }
}
