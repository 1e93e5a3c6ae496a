/*
 * Helpers that write .docx test templates with Apache POI. paragraph adds one run per string,
 * table fills the first cell of each of its two rows, and docx writes a document shaped by its
 * caller to a temp file after adding a body section property.
 */
package bd.nexus.admin.templateReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;

/** Word templates written with Apache POI, shaped as Word saves them (with section properties). */
final class Templates {
    private Templates() {
    }

    static void paragraph(XWPFDocument d, String... runs) {
        XWPFParagraph p = d.createParagraph();
        for (String r : runs) {
            p.createRun().setText(r);
        }
    }

    static void table(XWPFDocument d, int columns, String tableTag, String cellTag) {
        // The table always has two rows; only column 0 of each row gets text, and the other cells
        // stay empty.
        XWPFTable t = d.createTable(2, columns);
        t.getRow(0).getCell(0).setText(tableTag);
        t.getRow(1).getCell(0).setText(cellTag);
    }

    static File docx(Consumer<XWPFDocument> content) throws IOException {
        File f = File.createTempFile("template", ".docx");
        // Both the document and the stream are closed when the block ends, even if content throws.
        try (XWPFDocument d = new XWPFDocument(); FileOutputStream out = new FileOutputStream(f)) {
            d.getDocument().getBody().addNewSectPr();
            content.accept(d);
            d.write(out);
        }
        return f;
    }
}
