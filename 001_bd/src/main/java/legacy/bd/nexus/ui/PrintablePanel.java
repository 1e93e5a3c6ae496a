package legacy.bd.nexus.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.util.CompletionException;

/**
 * A panel that can be printed (scaled to fit the page) or saved as an image, with a footage line
 * (such as the sample and chromosome shown) under its content.
 */
public class PrintablePanel extends JPanel implements Printable {

    private final JLabel footageLabel = new JLabel();

    public PrintablePanel(String footage) {
        setFootage(footage);
    }

    public void setFootage(String footage) {
        footageLabel.setText(footage);
    }

    /** The label showing the footage, for the caller to place in the panel. */
    public JLabel createFootageLabel() {
        // Always the same label. Swing gives a component one parent, so adding it elsewhere moves
        // it.
        return footageLabel;
    }

    /** A button saving the panel as an image. */
    public SaveImageButton saveImageButton() {
        // "plot" is used as the name when there is no footage.
        return new SaveImageButton(this, "Save Image", footageLabel.getText().isEmpty() ? "plot" : footageLabel.getText());
    }

    /** Asks for a printer and prints the panel on one page. */
    public void doPrint() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException e) {
                // The checked PrinterException is rethrown as an unchecked one carrying the
                // message.
                throw new CompletionException(e, "Printing failed: " + e.getMessage());
            }
        }
    }

    @Override
    public int print(Graphics graphics, PageFormat pf, int pageIndex) {
        // Everything is printed on one page, index 0.
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics;
        // The origin moves to the printable area of the page.
        g.translate(pf.getImageableX(), pf.getImageableY());
        // The panel is only shrunk, never enlarged. A size of at least 1 avoids division by zero.
        // For example, a 1000×500 panel on a 500×700 area prints at 0.5.
        double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / Math.max(1, getWidth()),
                pf.getImageableHeight() / Math.max(1, getHeight())));
        g.scale(scale, scale);
        printAll(g);
        return PAGE_EXISTS;
    }
}
