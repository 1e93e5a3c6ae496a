package bd.nexus.tools.pdf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;

/**
 * The PDF sample report's writer (TableNavigationBar.savePDF): a header per page, components
 * split at their break positions across pages, then finish and close as savePDF does.
 */
public class ComponentWriterFactoryTest {

    @Test
    public void tallComponentIsSplitOverPagesAtItsBreaks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ComponentWriter w = ComponentWriterFactory.createWriter("Sample: s1", out, 75, 75);
        JPanel tall = new JPanel();
        // One less than a third, so three rows stay within a page after integer division.
        int rowHeight = w.getHeight() / 3 - 1; // three rows fit a page
        tall.setSize(w.getWidth(), rowHeight * 10);
        int[] breaks = new int[10];
        for (int i = 0; i < breaks.length; i++) {
            breaks[i] = rowHeight * (i + 1);
        }
        w.paint(tall, breaks);
        w.finish();
        w.closeDocument();
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            // Ten rows at three per page fill 3+3+3+1, so four pages.
            assertEquals(4, pdf.getNumberOfPages());
        }
    }

    @Test
    public void componentWhoseFirstBreakDoesNotFitTheRestOfThePageGoesOnTheNextPage() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ComponentWriter w = ComponentWriterFactory.createWriter("Sample: s1", out, 75, 75);
        JPanel half = new JPanel();
        half.setSize(w.getWidth(), w.getHeight() / 2);
        w.paint(half);
        JPanel table = new JPanel();
        // Two thirds of a page would fit an empty page but not the half left after the first
        // panel, so the table must start page two.
        int rowHeight = w.getHeight() * 2 / 3; // one row fits a page, but not the half page left
        table.setSize(w.getWidth(), rowHeight);
        w.paint(table, new int[]{rowHeight});
        w.finish();
        w.closeDocument();
        try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
            // The half panel is on page one and the table alone on page two.
            assertEquals(2, pdf.getNumberOfPages());
        }
    }
}
