/*
 * Gives ExportCopyMenuBar the sample name and the "Genomic Scars" label, and supplies it an image
 * rendered from the karyotype panel.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.drilldown.hrd.HrdKaryotypePanel;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

public class HrdKaryotypeMenuBar extends ExportCopyMenuBar {

    private final HrdKaryotypePanel hrdKaryotypePanel;

    public HrdKaryotypeMenuBar(HrdKaryotypePanel hrdKaryotypePanel, String sampleName) {
        super(sampleName, "Genomic Scars");
        this.hrdKaryotypePanel = hrdKaryotypePanel;
    }

    @Override
    public BufferedImage createImage() {
        // Takes the panel's current size and paints it by calling the panel's paint directly.
        BufferedImage result = createCompatibleImage(hrdKaryotypePanel.getWidth(), hrdKaryotypePanel.getHeight());
        Graphics2D g = (Graphics2D)result.getGraphics();
        hrdKaryotypePanel.paint(g);
        g.dispose();
        return result;
    }

    /**
     * Uses the default screen's pixel format, which needs a graphics environment that is not
     * headless.
     */
    private BufferedImage createCompatibleImage(int w, int h) {
        return GraphicsEnvironment
            .getLocalGraphicsEnvironment()
            .getDefaultScreenDevice()
            .getDefaultConfiguration()
            .createCompatibleImage(w, h);
    }
}
