/*
 * Makes a tool bar button that, when clicked, asks the exporter to save an image of the given
 * component, with the dialog opened over the component's window. The exporter gets a callback that
 * paints the component at its current size into an RGB image, and an IOException from saving is
 * rethrown as a CompletionException carrying its message.
 */
package legacy.bd.nexcommon.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import bd.uiutil.ViewToImageFileExporter;

import legacy.bd.ui.ResourceLoader;
import legacy.bd.util.CompletionException;

/** A tool bar button saving a component, as it is shown, to a PNG or JPEG file the user picks. */
public class SaveImageButton extends JButton {

    public SaveImageButton(final Component component, String title, String baseName) {
        super(ResourceLoader.loadIcon("plot_save.gif"));
        setToolTipText("Save Image");
        final ViewToImageFileExporter exporter = new ViewToImageFileExporter(title, baseName);
        addActionListener(e -> {
            try {
                exporter.exportImageWithDialog(SwingUtilities.getWindowAncestor(component), v -> paintImage(component));
            } catch (IOException ex) {
                throw new CompletionException(ex, "Unable to save the image: " + ex.getMessage());
            }
        });
    }

    private static BufferedImage paintImage(Component component) {
        // BufferedImage rejects a width or height of 0, so a component not yet laid out (0 by 0)
        // gives a 1 by 1 image.
        BufferedImage img = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try {
            // An RGB image starts black, so the background is filled first for components that
            // paint no background of their own.
            g.setColor(component.getBackground());
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            component.printAll(g);
        } finally {
            g.dispose();
        }
        return img;
    }
}
