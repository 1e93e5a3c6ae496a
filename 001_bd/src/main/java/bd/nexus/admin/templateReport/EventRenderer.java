/*
 * Fills Word text runs with values taken from one row of a Swing table model, and styles runs from
 * parsed HTML styles. A tag name is resolved to a ColumnIdentifier, whose ordinal selects the
 * model column. The cell value at the given row becomes the run text, with null or empty values
 * printed as "N/A". NOTES text is split across line breaks, and VARIANT_INTERPRETATION runs are
 * left blank.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.uiutil.ColorUtil;

import java.util.Optional;

import javax.swing.table.TableModel;

import legacy.bd.util.CompletionException;

import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

class EventRenderer {

    private final TableModel model;

    EventRenderer(TableModel model) {
        this.model = model;
    }

    void updateRunWithValue(String tag, XWPFRun run, int eventRowIndex) {
        ColumnIdentifier col = getColumnIdentifier(tag);

        String reportValue = getModelValue(eventRowIndex, col);

        setRunText(col, run, reportValue);
    }

    String getModelValue(String tag, int eventRowIndex) {
        ColumnIdentifier col = getColumnIdentifier(tag);
        return getModelValue(eventRowIndex, col);
    }

    /**
     * An unknown tag throws CompletionException instead of yielding an empty value, so callers
     * must pass only valid column names.
     */
    private ColumnIdentifier getColumnIdentifier(String tag) {
        Optional<ColumnIdentifier> columnIdentifier = ColumnIdentifier.getColumnIdentifierFromName(tag);
        if (columnIdentifier.isPresent()) {
            return columnIdentifier.get();
        } else throw new CompletionException("Event tag: " + tag + " is not an event column");
    }

    private String getModelValue(int eventRowIndex, ColumnIdentifier col) {
        // The column index is the enum ordinal, so model columns are addressed in ColumnIdentifier
        // declaration order.
        Object modelValue = model.getValueAt(eventRowIndex, col.ordinal());
        String reportValue = modelValue != null ? modelValue.toString() : "";

        // Null and empty values end the same way: null becomes "", which then becomes "N/A".
        if (reportValue.isEmpty()) {
            reportValue = "N/A";
        }
        return reportValue;
    }

    private void setRunText(ColumnIdentifier col, XWPFRun run, String reportValue) {
        if (col.equals(ColumnIdentifier.NOTES)) {
            convertNotesToRun(run, reportValue);
        } else if (col.equals(ColumnIdentifier.VARIANT_INTERPRETATION)) {
            // The run's first text slot is overwritten with an empty string, so any template text
            // in it is removed.
            run.setText("", 0);
        } else {
            run.setText(reportValue, 0);
        }
    }

    private void convertNotesToRun(XWPFRun run, String value) {
        run.setText("", 0);
        // For example, "a\nb" gives "a", a break, then "b", with no break after the last line.
        // Java's split drops trailing empty pieces, so "a\n" yields only "a".
        String[] subNotes = value.split("\n");
        for (int i = 0; i < subNotes.length; i++) {
            run.setText(subNotes[i]);
            if (i != subNotes.length - 1) run.addBreak();
        }
    }

    void styleRunFromHtmlTags(XWPFRun run, HtmlStyle htmlStyle) {

        if (htmlStyle.isBold()) run.setBold(true);

        if (htmlStyle.isItalic()) run.setItalic(true);

        if (htmlStyle.isUnderline()) run.setUnderline(UnderlinePatterns.SINGLE);

        if (htmlStyle.getTextColor() != null) {
            //Remove the "#" from the hex string
            String hex = ColorUtil.getHexColorString(htmlStyle.getTextColor()).substring(1);
            run.setColor(hex);
        }

        if (htmlStyle.getBgColor() != null) {
            String hex = ColorUtil.getHexColorString(htmlStyle.getBgColor()).substring(1);

            // Existing run properties and shading are reused when present, so styling the same run
            // twice does not add a second shading element.
            CTRPr rPr = run.getCTR().isSetRPr() ? run.getCTR().getRPr() : run.getCTR().addNewRPr();
            CTShd cTShd = rPr.sizeOfShdArray() > 0 ? rPr.getShdArray(0) : rPr.addNewShd();
            // The CLEAR pattern makes the fill value the run's background colour.
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill(hex);
        }

        String fontFamily = htmlStyle.getFontFamily();
        if (fontFamily != null) {
            run.setFontFamily(fontFamily);
        }

        int fontSize = htmlStyle.getFontSizePt();
        // Font size is always applied, whereas the font family is set only when it is non-null.
        run.setFontSize(fontSize);
    }
}
