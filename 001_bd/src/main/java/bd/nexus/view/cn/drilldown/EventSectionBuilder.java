package bd.nexus.view.cn.drilldown;

import bd.common.util.StringUtil;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.RegionManager;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.CosmicLabel;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.SeqVarInterestLevels;
import bd.nexus.view.cn.drilldown.seqvar.predconseq.TranscriptLabel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.util.HtmlUtil;

/**
 * This class contains functionality to generate an event section's html.
 * Row indices are view indices unless explicitly noted as model indices.
 */
public class EventSectionBuilder {
    /** Used for generated event list to hyperlink to an event */
    static final String EVENT_HREF = "link-";

    /** Used for generated event list to hyperlink to gene infos */
    static final String GENE_HREF = "genes-";

    /** Used for generated event list to make transcript columns hyper linked */
    static final String TRANSCRIPT_HREF = "transcript-";

    /** Used for generated event list to make transcript id columns hyper linked */
    static final String TRANSCRIPT_ID_HREF = "transid-";

    /** Used for generated event list to make clinvar columns hyper linked */
    static final String CLINVAR_HREF = "clinvar-";
    private static final String DBSNP_BASE_URL = "https://www.ncbi.nlm.nih.gov/projects/SNP/snp_ref.cgi?rs=";

    /** Used for generated event list to make cosmic columns hyper linked */
    static final String COSMIC_HREF = "cosmic-";

    /** Used for generated event list to make mutation assessor columns hyper linked */
    static final String MUT_ASSESSOR_HREF = "mut-assessor-";
    static final String POP_ALLELE_HREF = "pop-allele-";
    static final String EV_SCORE_COMMENT_HREF = "escomment-";
    static final String PHENOTYPE_HREF = "phenotype-";
    static final Pattern DBSNP_SEPARATOR = Pattern.compile(",");

    static final String START_OF = "startof";
    static final String END_OF = "endof";
    // number of name/value column pairs per line
    private static final int COL_CNT = 5;
    private static final int MAX_VALUE_LENGTH = 80; // place column value in an extra line if this length is exceeded
    private static final String COL_SPAN = "<td colspan='" + (COL_CNT*2-1) + "' valign='top'>";

    private static final String EVEN_ROW = "<tr class=even-row>";
    private static final String ODD_ROW = "<tr class=odd-row>";


    private final SampleCallModel sampleCallModel;
    private final JTable table;
    private final TableColumnModel columnModel;
    private final Pattern gene_separator = Pattern.compile(", ");
    private final OrganismInfo organismInfo;
    private boolean spanMode = false; // true if cell is spanning in all its columns

    public EventSectionBuilder(SelectableTablePanel tableView) {
        this.sampleCallModel = tableView.sampleCallModel;
        this.organismInfo = tableView.organism;
        table = tableView.getTable();
        columnModel = table.getColumnModel();
    }

    /**
     * Creates a td-element delimiting an event's start or end.
     * @param highlighted type of color, true for 'sel-evt', false for 'unsel-evt'
     * @param startOf if >=0, the value is set on attribute start
     * @param endOf if >=0, the value is set on attribute end
     * @return html of a td element
     */
    public static String createDelimiterElement(boolean highlighted, int startOf, int endOf) {
        String rowAndDataClass = highlighted ? "sel-evt" : "unsel-evt";

        StringBuilder builder = new StringBuilder();
        builder.append("<td class=\"").append(rowAndDataClass)
                .append("\" colspan=\"").append(COL_CNT * 2).append("\" ");
        // Negative indices suppress the attribute, so -1 marks "no start" or "no end".
        if(startOf >= 0) {
            builder.append(START_OF).append("=\"").append(startOf).append("\" ");
        }
        if(endOf >= 0) {
            builder.append(END_OF).append("=\"").append(endOf).append("\" ");
        }
        builder.append("><hr></td>");
        return builder.toString();
    }

    /**
     * Creates a tr-element delimiting an event's start or end.
     * @param highlighted type of color, true for 'sel-evt', false for 'unsel-evt'
     * @param startOf if >=0, the value is set on attribute start
     * @param endOf if >=0, the value is set on attribute end
     * @return html of a tr element
     */
    private static String createDelimiterRow(boolean highlighted, int startOf, int endOf) {
        String rowAndDataClass = highlighted ? "sel-evt" : "unsel-evt";

        StringBuilder builder = new StringBuilder();
        builder.append("<tr class=\"").append(rowAndDataClass).append("\">")
                .append(createDelimiterElement(highlighted, startOf, endOf));
        builder.append("</tr>");

        return builder.toString();
    }

    private StringBuilder appendColumnName(StringBuilder buf, String name) {
        return buf.append("<td valign='top'><b>")
                .append(name)
                .append(":</b></td>");
    }

    private StringBuilder appendValueDataColumn(StringBuilder buf) {
        return buf.append(spanMode ? COL_SPAN : "<td valign='top'>");
    }
    
    private void appendEventValue(StringBuilder buf, int modelRow) {
        Object eventValue = sampleCallModel.getValueAt(modelRow, ColumnIdentifier.EVNT.ordinal());
        // Both null and empty event values display as "Undefined", which also becomes the CSS
        // class name.
        String event = eventValue == null ? "Undefined" : eventValue.toString();
        if(event.isEmpty()) {
            event = "Undefined";
        }
        String modelRowString = Integer.toString(modelRow);
        appendColumnName(buf, "Event");
        appendValueDataColumn(buf);
        buf.append("<a class='").append(HtmlUtil.convertToCssClassName(event)).
                append("' id='").append(modelRowString).append("' name='").append(modelRowString)
                .append("' href='").append(EVENT_HREF).append(modelRowString).append("'>&nbsp;")
                .append(event).append("&nbsp;</a></td>");
    }

    private void appendClassificationValue(StringBuilder buf, int modelRow) {
        Object classifValue = sampleCallModel.getValueAt(modelRow, ColumnIdentifier.CLASSIFICATION.ordinal());
        // Both null and empty classifications display as "None".
        String classif = classifValue == null ? "None" : classifValue.toString();
        if(classif.isEmpty()) {
            classif = "None";
        }
        appendColumnName(buf, "Classification");
        appendValueDataColumn(buf)
                .append("<span class='")
                .append(HtmlUtil.convertToCssClassName(classif))
                .append("'>&nbsp;")
                .append(classif).append("&nbsp;</span></td>\n");
    }

    private void appendGenesEventValue(StringBuilder buf, String columnName, String value) {
        appendColumnName(buf, columnName);
        boolean isFirstRegion = true;
        appendValueDataColumn(buf);
        // The value is split on comma-plus-space, and each gene name becomes its own "genes-"
        // link.
        for (String geneName : gene_separator.split(value)) {
            if (isFirstRegion)
                isFirstRegion = false;
            else
                buf.append(", ");
            buf.append("<a href='").append(GENE_HREF).append(geneName).append("'>");
            buf.append(geneName).append("</a>");
        }
        buf.append("</td>\n");
    }

    static String[] splitDbSnpIds(String ids) {
        return DBSNP_SEPARATOR.split(ids);
    }

    static String[] makeDbSnpUrls(String[] ids) {
        String[] urls = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            urls[i] = makeDbSnpUrl(ids[i]);
        }

        return urls;
    }

    public static String makeDbSnpUrl(String id){
        // Only ids with the "rs" prefix get a dbSNP link. The prefix is dropped, so "rs123" links
        // with rs=123. Other ids give an empty URL, which is rendered as plain text.
        if (id.startsWith("rs")) { // known db snp id?
            return DBSNP_BASE_URL + id.substring(2);
        }

        return ""; // punt
    }

    private void appendDbSnpEventValue(StringBuilder buf, String columnName, String value) {
        appendColumnName(buf, columnName);
        String[] ids = splitDbSnpIds(value);
        String[] urls = makeDbSnpUrls(ids);

        boolean isFirstRegion = true;
        appendValueDataColumn(buf);
        for (int i = 0; i < ids.length; i++) {
            if (isFirstRegion)
                isFirstRegion = false;
            else
                buf.append(", ");
            if(urls[i].isEmpty()) {//url is missing, show id without any link
                buf.append(ids[i]);
            } else {
                buf.append("<a href='").append(urls[i]).append("'>");
                buf.append(ids[i]).append("</a>");
            }
        }
        buf.append("</td>");
    }

    private static String encodeHexColor(Color color) {
        // Formats as #RRGGBB uppercase hex, for example red 255, green 128, blue 0 gives
        // "#FF8000".
        return String.format("#%02X%02X%02X",
                color.getRed(),
                color.getGreen(),
                color.getBlue());
    }

    private void appendTranscriptEventValue(StringBuilder buf, int modelRow, String hrefType, String columnName, final String value) {
        appendColumnName(buf, columnName);
        // Only valid for rows with sequence-variant details. Every hrefType routed here must come
        // from a SEQVAR column.
        CallDetails call = sampleCallModel.getDetail(modelRow); // assuming we have a SEQVAR event
        IAEVariant seqVar = call.sequenceVariant; // assuming we have a sequence variant
        SeqVarInterestLevels.InterestLevel interest;
        boolean bold = false;
        if (hrefType.equals(TRANSCRIPT_HREF)) {
            TranscriptLabel lab = SeqVarInterestLevels.calcLabelForAllTranscripts(seqVar);
            interest = lab.interestLevel;
            bold = lab.isBold;
        } else if (hrefType.equals(CLINVAR_HREF)) {
            interest = SeqVarInterestLevels.calcInterestLevelOfClinVarRecords(seqVar);
        } else if (hrefType.equals(COSMIC_HREF)) {
            CosmicLabel lab = SeqVarInterestLevels.calcLabelForAllCosmic(seqVar);
            // COSMIC links always use the NOT_INTERESTING colour; the label only decides bold.
            interest = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;

            bold = lab.isBold();
        } else if (hrefType.equals(MUT_ASSESSOR_HREF))
            interest = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
        else if (hrefType.equals(TRANSCRIPT_ID_HREF))
            interest = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
        else
            throw new UnsupportedOperationException();
        appendValueDataColumn(buf);
        Color interestColor = SeqVarPopupCellRenderer.colorOf(interest);
        // The link target is hrefType followed by the model row index, for example "clinvar-12".
        // The row is therefore recovered by stripping the prefix.
        buf.append("<a href='" + hrefType)
                .append(Integer.toString(modelRow))
                .append("' style ='color:")
                .append(encodeHexColor(interestColor))
                .append(";'>");
        if (bold)
            buf.append("<b>");
        buf.append(value);
        if (bold)
            buf.append("</b>");

        buf.append("</a>");
        buf.append("</td>");
    }

    private void appendPopAlleleFreqEventValue(StringBuilder buf, int modelRow, String columnName, final String value) {
        appendColumnName(buf, columnName);
        appendValueDataColumn(buf);
        buf.append("<a href='").append(POP_ALLELE_HREF).append(Integer.toString(modelRow))
            .append("'>")
            .append(value)
            .append("</a>")
            .append("</td>");
    }
    private void appendTranscriptConsequenceEventValue(StringBuilder buf, int modelRow, TableColumn tableColumn, String columnName) {
        appendColumnName(buf, columnName);

        Object valObj = sampleCallModel.getValueAt(modelRow, tableColumn.getModelIndex());
        // reuse table cell render logic for the generation of an HTML formatted list if consequences
        SeqVarConsequenceCellRenderer.CellValue cellVal = (SeqVarConsequenceCellRenderer.CellValue) valObj;
        appendValueDataColumn(buf);
        cellVal.buildColoredConsequenceList(buf, false);
        buf.append("</td>");
    }

    private void appendHgvscEventValue(StringBuilder buf, int modelRow, String columnName, String value) {
        appendColumnName(buf, columnName);
        CallDetails callDetails = sampleCallModel.getDetail(modelRow);
        String url = SeqVarTranscriptDetailCellRenderer.getHgvscUrlOrNull(callDetails);
        appendTranscriptDetailLink(buf, value, url);
    }

    private void appendProteinEventValue(StringBuilder buf, int modelRow, String columnName, String value) {
        appendColumnName(buf, columnName);
        CallDetails callDetails = sampleCallModel.getDetail(modelRow);
        String url = SeqVarTranscriptDetailCellRenderer.getProteinUrlOrNull(callDetails, organismInfo);
        appendTranscriptDetailLink(buf, value, url);
    }

    private void appendTranscriptDetailLink(StringBuilder buf, String value, String urlOrNull) {
        appendValueDataColumn(buf);
        if (urlOrNull != null) {
            buf.append("<a href='").append(urlOrNull).append( "'>");
            buf.append(value);
            buf.append("</a>");
        } else {
            buf.append(value);
        }
        buf.append("</td>");
    }


    private void appendGeneralEventValue(StringBuilder buf, int modelRow, TableColumn tableColumn, String columnName, String value) {
        ValuedRegionList<RegionManager.RegionValue> vr = sampleCallModel.getRegionValues(tableColumn, modelRow);
        appendColumnName(buf, columnName);
        appendValueDataColumn(buf);
        // Without region values the plain text is shown. Otherwise each region's annotation is
        // listed, linked only when it has a non-empty URL.
        if(vr == null) {
            buf.append(value).append("</td>"); // add missing colum end that was omitted above
        } else { // value is set from region manager and ist converted to linking text
            boolean isFirstRegion = true;
            for (ValuedRegion<RegionManager.RegionValue> region : vr) {
                if (isFirstRegion)
                    isFirstRegion = false;
                else
                    buf.append(", ");
                RegionManager.RegionValue reg = region.getValue();
                String regURL = reg.getURL();
                if(regURL == null || regURL.isEmpty()) {//url is missing, show id without any link
                    buf.append(reg.getAnnotation());
                } else {
                    buf.append("<a href='").append(reg.getURL()).append("'>");
                    buf.append(reg.getAnnotation()).append("</a>");
                }
            }
            buf.append("</td>"); // add missing colum end that was omitted above
        }
    }
    /**
     * Dispatch is by header name. Unlisted columns fall through to region-based general rendering.
     */
    private void appendColumnValue(StringBuilder buf, int modelRow, TableColumn tableColumn, String columnName, String value) {
        if (columnName.equals("Genes"))
            appendGenesEventValue(buf, columnName, value);
        else if (columnName.equals("dbSNP"))
            appendDbSnpEventValue(buf, columnName, value);
        else if (columnName.equals(ColumnIdentifier.SV_TRANSCRIPTS.getName()))
            appendTranscriptEventValue(buf, modelRow, TRANSCRIPT_HREF, columnName, value);
        else if (columnName.equals(ColumnIdentifier.SV_CLINVAR.getName()))
            appendTranscriptEventValue(buf, modelRow, CLINVAR_HREF, columnName, value);
        else if (columnName.equals(ColumnIdentifier.SV_COSMIC.getName()))
            appendTranscriptEventValue(buf, modelRow, COSMIC_HREF, columnName, value);
        else if (columnName.equals(ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR.getName()))
            appendTranscriptEventValue(buf, modelRow, MUT_ASSESSOR_HREF, columnName, value);
        else if(columnName.equals(ColumnIdentifier.SV_TRANSCRIPTS_ID.getName()))
            appendTranscriptEventValue(buf, modelRow, TRANSCRIPT_ID_HREF, columnName, value);
        else if(columnName.equals(ColumnIdentifier.SV_ALLELE_FREQ.getName()))
            appendPopAlleleFreqEventValue(buf, modelRow, columnName, value);
        else if (columnName.equals(ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE.getName()))
            appendTranscriptConsequenceEventValue(buf, modelRow, tableColumn, columnName);
        else if(columnName.equals(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC.getName()))
            appendHgvscEventValue(buf, modelRow, columnName, value);
        else if(columnName.equals(ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID.getName()))
            appendProteinEventValue(buf, modelRow, columnName, value);

        else
            appendGeneralEventValue(buf, modelRow, tableColumn, columnName, value);
    }

    /** A column value too long for the regular lines, added later in a spanning line below them */
    private static class BottomColumnValue {
        final int modelRow;
        final TableColumn tableColumn;
        final String columnName;
        final String value;

        private BottomColumnValue(int row, TableColumn tc, String cn, String cv) {
            this.modelRow = row;
            this.tableColumn = tc;
            this.columnName = cn;
            this.value = cv;
        }
    }

    private void renderRow(StringBuilder buf, int row) {
        // The view row decides even/odd striping, while every model lookup uses the converted
        // model row. This keeps sorting and filtering in the table consistent with the data shown.
        int modelRow = table.convertRowIndexToModel(row);
        String trTag = row%2==0 ? EVEN_ROW : ODD_ROW;
        buf.append(trTag);
        appendEventValue(buf, modelRow);
        appendClassificationValue(buf, modelRow);
        int currentCol = 2; // current column (position)
        ArrayList<BottomColumnValue> bottomValues = new ArrayList<>();
        for (int column = 0; column < columnModel.getColumnCount(); column++) {
            TableColumn tableColumn = columnModel.getColumn(column);
            String columnName = tableColumn.getHeaderValue().toString();
            // Event and Classification columns are already added above
            if (columnName != null && !columnName.equals("Event") && !columnName.equals("Classification")) {
                Object modelValue = sampleCallModel.getValueAt(modelRow, tableColumn.getModelIndex());
                Optional<String> valueOpt = getDisplayValue(modelValue);
                if(valueOpt.isPresent()) {
                    String value = valueOpt.get();
                    // Values longer than MAX_VALUE_LENGTH (80) characters are deferred to spanning
                    // lines below the regular ones. They do not advance currentCol.
                    if(value.length() > MAX_VALUE_LENGTH) {
                        bottomValues.add(new BottomColumnValue(modelRow, tableColumn, columnName, value));
                    } else {
                        // The first pair opens the next line once currentCol reaches COL_CNT.
                        // Event and Classification fill positions 0 and 1, so currentCol starts at
                        // 2. With COL_CNT 5, the first line holds 5 name/value pairs in all, and
                        // each later line holds COL_CNT - 1 = 4, because currentCol is reset to 0
                        // and then pre-incremented to 1 before the first pair is placed.
                        if(++currentCol == COL_CNT) { // new line?
                            currentCol = 0;
                            buf.append("</tr>").append(trTag);
                        }
                        appendColumnValue(buf, modelRow, tableColumn, columnName, value);
                    }
                }
            }
        }
        if(!bottomValues.isEmpty()) { // are there bottom columns to add
            // spanMode makes appendValueDataColumn emit COL_SPAN, so each long value fills the
            // rest of its line (1 name cell + 9 value cells = 10, matching the delimiter's
            // colspan). It must be reset afterwards, or the next row's regular cells would also
            // span.
            spanMode = true;
            for (BottomColumnValue bcv : bottomValues) {
                buf.append("</tr>").append(trTag);
                appendColumnValue(buf, bcv.modelRow, bcv.tableColumn, bcv.columnName, bcv.value);
            }
            spanMode = false;
        }
        buf.append("</tr>"); // close current line if needed
    }

    /**
     * @param modelValue table model value, may be null
     * @return value without html tags if available.
     */
    private Optional<String> getDisplayValue(Object modelValue) {
        if(modelValue != null) {
            String valueString = modelValue.toString();
            // Empty strings count as absent, so such columns take no slot in the layout.
            if(valueString != null && !valueString.isEmpty()) {
                return Optional.of(StringUtil.stripHtmlTags(valueString));
            }
        }
        return Optional.empty();
    }

    /**
     * Builds the event section for the given event's row indices.
     *
     * @param startLine starting line index
     * @param endLine ending line index
     * @return event section
     */
    public StringBuilder buildEventSection(int startLine, int endLine) {
        StringBuilder buf = new StringBuilder();
        buf.append("<h3>Aberrations</h3>\n");
        
        // an error (e.g. negative) or an empty selection is shown as not having any elements
        if (endLine < startLine) {
            buf.append("There are no aberrations to display");
        }
        else {
            buf.append("<table style=\"border-spacing: 0; width: 100%\">");

            int startRow = startLine;
            int endRow = -1;
            while (startRow <= endLine) { // for each row
                int modelRow = table.convertRowIndexToModel(startRow);
                // Each delimiter row carries the current model row as "startof" and the previous
                // model row as "endof". The first delimiter has endOf -1, so that attribute is
                // omitted. The trailing delimiter after the loop closes only the last event.
                buf.append(createDelimiterRow(false, modelRow, endRow));
                endRow = modelRow;

                renderRow(buf, startRow);
                startRow++;
            }
            buf.append(createDelimiterRow(false, -1, endRow));
            buf.append("</table>");
        }
        
        return buf;
    }    
}
