package legacy.bd.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes images to files.
 */
public class ImageSaver
{
    /** Writes image as a JPEG file; transparent parts come out white, as JPEG has no alpha. */
    public static void saveJPEG(BufferedImage image, File file) throws IOException
    {
        // TYPE_INT_RGB has no alpha; drawing over a white fill blends transparent pixels into
        // white before the JPEG writer sees them.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        try
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
        }
        finally
        {
            g.dispose();
        }
        // ImageIO.write reports a missing writer by returning false rather than throwing.
        if (!ImageIO.write(rgb, "jpg", file))
            throw new IOException("No JPEG writer available for " + file);
    }
}
