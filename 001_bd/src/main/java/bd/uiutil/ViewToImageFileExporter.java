/*
 * Saves an image built on demand to a PNG or JPEG file that the user picks, and can open the saved
 * file afterwards. exportImageWithDialog builds a save chooser that offers only those two filters
 * and asks for a file. Only when a file is chosen does it call the image supplier and write the
 * image through exportImage. It then opens the file's canonical URI through BrowserControl if the
 * chooser's open-after-save option is set. Write failures reach the caller as UserInputException.
 */
package bd.uiutil;

import bd.common.util.Fun;
import bd.dbentities.io.UserInputException;
import bd.uiutil.filechooser.BdAdvancedFileChooser;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileNameExtensionFilter;

import legacy.bd.ui.BrowserControl;

import org.apache.commons.io.FilenameUtils;

public class ViewToImageFileExporter {
    private String title;
    private String defaultFileName;

    public ViewToImageFileExporter(String title, String basename) {
        this.title = title;
        defaultFileName = basename;
    }

    public void exportImageWithDialog(Component parentTopAncestor, Fun<Void, BufferedImage> imageGetter) throws IOException {
        BdAdvancedFileChooser chooser = buildImageFileChooser();
        File selectedFile = chooser.selectOutputFile(parentTopAncestor);
        if (selectedFile != null) {
            // The image is rendered only after a file is chosen, so a cancelled dialog costs
            // nothing; the supplier is always called with a null argument.
            BufferedImage img = imageGetter.eval(null);
            File target = exportImage(img, selectedFile);
            if (chooser.shouldOpenAfterSave()) {
                BrowserControl.displayURL(target.getCanonicalFile().toURI().toString());
            }
        }
    }

    private File exportImage(BufferedImage img, File selectedFile) throws IOException {
        try {
            // The ImageIO format name comes straight from the file extension, e.g. "view.png"
            // gives "png" and "view.JPG" gives "JPG".
            String formatExt = FilenameUtils.getExtension(selectedFile.getName());
            // "jpe" is rewritten to "jpeg" because it is not one of the format names that
            // ImageIO's JPEG writer is registered under.
            if ("jpe".equalsIgnoreCase(formatExt)) {
                formatExt = "jpeg";
            }
            // ImageIO.write returns false rather than throwing when no writer exists for the
            // format name.
            if (!ImageIO.write(img, formatExt, selectedFile)) {
                throw new UserInputException("Unsupported image format: \"" + formatExt + "\"");
            }
            return selectedFile;
        } catch (IOException exc) {
            // Only the message of the I/O failure is kept in the UserInputException.
            throw new UserInputException(exc.getMessage());
        }
    }

    private BdAdvancedFileChooser buildImageFileChooser() {
        BdAdvancedFileChooser chooser = BdAdvancedFileChooser.buildDefaultBDSaveDialog(title, defaultFileName, true);
        // Removing the accept-all filter leaves the user only the PNG and JPEG choices.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG image (*.png)", "png"));
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("JPEG image (*.jpg, *.jpeg, *.jpe)", "jpg", "jpeg", "jpe"));
        return chooser;
    }
}
