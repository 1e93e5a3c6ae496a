/*
 * Writes a 40×20 ARGB image with one red pixel through the exporter's exportImage, reached by
 * reflection, to a temporary .png file. It then reads the file back with ImageIO and checks the
 * width and that pixel.
 */
package bd.uiutil;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Export image: the chosen file's extension selects the format (step after the file chooser). */
public class ViewToImageFileExporterTest {

    @Test
    public void viewImageIsWrittenAsPng() throws Exception {
        BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(3, 4, Color.RED.getRGB());
        File target = File.createTempFile("overview", ".png");
        Method export = ViewToImageFileExporter.class.getDeclaredMethod("exportImage", BufferedImage.class, File.class);
        export.setAccessible(true);
        export.invoke(new ViewToImageFileExporter("Export Image", "s1 overview"), img, target);
        BufferedImage back = ImageIO.read(target);
        assertEquals(40, back.getWidth());
        // The exact ARGB value must survive, including full alpha, so only a lossless round trip
        // passes.
        assertEquals(Color.RED.getRGB(), back.getRGB(3, 4));
    }
}
