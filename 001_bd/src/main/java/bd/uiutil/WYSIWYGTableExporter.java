/*
 * Writes a JTable as tab-separated text, using the text its cell renderers display rather than the
 * raw model values. The first line holds the column names and each row follows on its own line,
 * with tabs only between cells and the platform line separator after each line. Cells are read by
 * view row and column, so the file keeps the on-screen sort order and column order. The File
 * overload delegates to the Writer overload and closes the file even if writing fails.
 */
package bd.uiutil;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class WYSIWYGTableExporter {
    private JTable table;

    public WYSIWYGTableExporter(JTable table) {
        this.table = table;
    }

    public void writeTableAsYouSee(File f) throws IOException {
        Writer out = new BufferedWriter(new FileWriter(f));
        try {
            writeTableAsYouSee(out);
        } finally {
            out.close();
        }
    }

    /**
     * Null cells become empty text and are never passed to the renderer. Other cells ask their
     * renderer for the component it would paint, unselected and unfocused. A JLabel renderer
     * contributes its displayed text, and any other component falls back to the value's toString.
     */
    private String renderedText(int row, int col) {
        TableCellRenderer renderer = table.getCellRenderer(row, col);
        Object value = table.getValueAt(row, col);
        if (value == null) {
            return "";
        }
        Component comp = renderer.getTableCellRendererComponent(table, value, false, false, row, col);
        if (comp instanceof JLabel) {
            return ((JLabel) comp).getText();
        } else {
            return value.toString();
        }
    }

    public void writeTableAsYouSee(Writer out) throws IOException {
        String returnString = System.getProperty("line.separator");
        // Write headers
        StringBuilder builder = new StringBuilder(table.getColumnName(0));
        for (int j = 1; j < table.getColumnCount(); j++) {
            builder.append("\t");
            builder.append(table.getColumnName(j));
        }
        builder.append(returnString);
        out.write(builder.toString());
        // Write data
        for (int i = 0; i < table.getRowCount(); i++) {
            builder = new StringBuilder(renderedText(i, 0));
            for (int j = 1; j < table.getColumnCount(); j++) {
                builder.append("\t");
                builder.append(renderedText(i, j));
            }
            builder.append(returnString);
            out.write(builder.toString());
        }
    }
}
