/*
 * Fills Word report templates with two kinds of generated tables, using Apache POI.
 * insertDataForTableTags finds tables that carry a table tag in some cell. It then either expands
 * a guideline-variant row into one row per variant or writes whole-genome-result rows below the
 * tagged row. insertTable instead builds a fresh whole-genome table where the tag stands in body
 * text. Both whole-genome paths leave a template row in place, so mergeInsertedTable must run
 * afterwards to vertically merge repeated chromosome cells and delete that row. Rows are built by
 * deep-copying an existing row's XML and overwriting the text of its runs, which keeps the
 * template's formatting.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsRowData;
import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import lombok.Value;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.jetbrains.annotations.NotNull;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class TemplateReportTableGenerator extends TemplateReportParser {
    private final EventRenderer eventRenderer;
    /**
     * Rows of the event model to report. getChrWgrs sorts this list in place, so the list passed
     * to the constructor is reordered.
     */
    private final List<Integer> eventRowIndexes;
    private final OrganismInfo organismInfo;
    private final GuidelineVarsTableData guidelineVarsData;

    // WGR column names
    private static final String WGR_CHROMOSOME = "Chromosome";
    private static final String WGR_FINDING = "Finding";
    private static final String WGR_TIER = "Tier";

    private static final int WGR_CHROMOSOME_INDEX = 0;
    private static final int WGR_FINDING_INDEX = 1;
    private static final int WGR_TIER_INDEX = 2;

    private static final int GUIDELINE_NAME_INDEX = 0;
    private static final int GUIDELINE_DETECTED_INDEX = 1;
    /**
     * Number of cells one guideline entry fills. It is also the offset of the right-hand entry in
     * a six-column row.
     */
    private static final int GUIDELINE_TABLE_SIZE = 3;
    private static final int GUIDELINE_WIDE_TABLE_SIZE = 6;
    private static final String GUIDELINE_SELECTION_SYMBOL = "X";

    TemplateReportTableGenerator(EventRenderer eventRenderer, List<Integer> eventRowIndexes, OrganismInfo organismInfo, GuidelineVarsTableData guidelineVarsData) {
        this.eventRenderer = eventRenderer;
        this.eventRowIndexes = eventRowIndexes;
        this.organismInfo = organismInfo;
        this.guidelineVarsData = guidelineVarsData;
    }

    /* Detect if a wgr or guideline table tag exists, get it's row index, then insert the data */
    void insertDataForTableTags(final XWPFDocument docx) throws IOException, XmlException {
        for (XWPFTable tbl : docx.getTables()) {
            FoundTableTag detectedTag = detectTableTag(tbl);
            // EMPTY_TABLE_OBJ is one shared sentinel and detectTableTag returns it only when
            // nothing matched, so an identity comparison is enough. Only the first tag found in a
            // table is acted on.
            if (detectedTag != FoundTableTag.EMPTY_TABLE_OBJ) {
                if (detectedTag.getTableType().equals(TemplateTableTags.GUIDELINE_VARIANTS)) {
                    insertGuidelineTable(tbl, detectedTag.getRowIndex());
                } else if (detectedTag.getTableType().equals(TemplateTableTags.WHOLE_GENOME_RESULTS)) {
                    insertWGRIntoTable(tbl, detectedTag.getRowIndex());
                }
            }
        }
    }

    /* Check every cell of the table for a wgr or guideline table tag, and return its row index if detected */
    private FoundTableTag detectTableTag(final XWPFTable tbl) {
        List<XWPFTableRow> rows = tbl.getRows();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            XWPFTableRow row = rows.get(rowIndex);
            for (XWPFTableCell cell : row.getTableCells()) {
                for (XWPFParagraph paragraph : cell.getParagraphs()) {
                    if (isTableTagParagraph(paragraph)) {
                        for (XWPFRun run : paragraph.getRuns()) {
                            if (isMergeField(run.text())) {
                                String tagWithPrefix = extractTag(run.text());
                                // extractTag yields the tag with a two-character prefix, which is
                                // dropped before comparing against the tag names.
                                String tag = tagWithPrefix.substring(2);
                                if (tag.equals(TemplateTableTags.GUIDELINE_VARIANTS)) {
                                    // Rows are scanned top to bottom and the first matching run
                                    // wins, so the reported row index is that of the earliest
                                    // tagged row.
                                    return new FoundTableTag(TemplateTableTags.GUIDELINE_VARIANTS, rowIndex);
                                } else if (tag.equals(TemplateTableTags.WHOLE_GENOME_RESULTS)) {
                                    return new FoundTableTag(TemplateTableTags.WHOLE_GENOME_RESULTS, rowIndex);
                                }
                            }
                        }
                    }
                }
            }
        }
        return FoundTableTag.EMPTY_TABLE_OBJ;
    }

    /**
     * Any exception from populating is replaced by a CompletionException naming the table, so
     * callers see a single failure type.
     */
    private void insertWGRIntoTable(XWPFTable tbl, int rowIndex) {
        try {
            populateWGRTable(tbl, rowIndex);
        } catch (Exception e) {
            throw new CompletionException("Error populating " + TemplateTableTags.WHOLE_GENOME_RESULTS + " table in report.");
        }
    }

    /* Checks if template table is size 3 or 6, calls method to insert data, then deletes original row */
    private void insertGuidelineTable(XWPFTable tbl, int rowIndex) throws IOException, XmlException {
        XWPFTableRow oldRow = tbl.getRow(rowIndex);
        int numCols = oldRow.getTableCells().size();
        // A row whose cell count is neither 3 nor 6 gets no data rows, yet the tag row is still
        // removed below.
        if (numCols == GUIDELINE_TABLE_SIZE) {
            insertSmallGuidelineTable(tbl, oldRow, rowIndex);
        } else if (numCols == GUIDELINE_WIDE_TABLE_SIZE) {
            insertWideGuidelineTable(tbl, oldRow, rowIndex);
        }
        // Removal comes last because the copies were inserted relative to rowIndex; once the
        // template row is gone they shift up into its place.
        tbl.removeRow(rowIndex);
    }

    /* Table is assumed to be 3 by X in size */
    private void insertSmallGuidelineTable(final XWPFTable tbl, final XWPFTableRow oldRow, final int rowIndex) throws IOException, XmlException {
        List<GuidelineVarsRowData> guidelineVariants = guidelineVarsData.getRows();
        for (int guidelineIndex = 0; guidelineIndex < guidelineVariants.size(); guidelineIndex++) {
            GuidelineVarsRowData guidelineData = guidelineVariants.get(guidelineIndex);
            // Reparsing the row's XML yields an independent deep copy, so editing the new row
            // leaves the template row untouched for the next iteration.
            CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
            XWPFTableRow newRow = new XWPFTableRow(ctrow, tbl);
            insertGuidelineDataIntoRow(guidelineData, newRow, 0);
            // One past the template row plus the entry index keeps the variants in list order
            // directly below the template.
            tbl.addRow(newRow, rowIndex + guidelineIndex + 1);
        }
    }

    /**
     * Fills three cells starting at cellStartIndex: the name in the first, an X in the second when
     * detected, and an X in the third when not detected; a cell whose condition is false stays
     * blank. The run is picked before the cell is cleared so the new text reuses that run's
     * formatting.
     */
    private void insertGuidelineDataIntoRow(final GuidelineVarsRowData guidelineData, final XWPFTableRow row, final int cellStartIndex) {
        List<XWPFTableCell> tableCells = row.getTableCells();
        for (int i = 0; i < GUIDELINE_TABLE_SIZE; i++) {
            XWPFTableCell cell = tableCells.get(i + cellStartIndex);
            XWPFRun r = getRunToUpdateFromCell(cell);
            clearTableCell(cell);
            if (i == GUIDELINE_NAME_INDEX) {
                r.setText(guidelineData.getName(), 0);
            } else if (i == GUIDELINE_DETECTED_INDEX) {
                if (guidelineData.isDetected()) {
                    r.setText(GUIDELINE_SELECTION_SYMBOL, 0);
                }
            } else {
                if (guidelineData.isNotDetected()) {
                    r.setText(GUIDELINE_SELECTION_SYMBOL, 0);
                }
            }
        }
    }

    /* Table is assumed to be 6 by X in size */
    private void insertWideGuidelineTable(final XWPFTable tbl, final XWPFTableRow oldRow, final int rowIndex) throws IOException, XmlException {
        List<GuidelineVarsRowData> guidelineVariants = guidelineVarsData.getRows();
        int numOfGuidelines = guidelineVariants.size();
        // Split the variants into two sections to populate the right side of the table
        int rows = (numOfGuidelines % 2 != 0) ? ((numOfGuidelines / 2) + 1) : (numOfGuidelines / 2);
        for (int guidelineIndex = 0; guidelineIndex < rows; guidelineIndex++) {
            GuidelineVarsRowData leftGuidelineVariant = guidelineVariants.get(guidelineIndex);
            GuidelineVarsRowData rightGuidelineVariant = null;
            // The left half takes entries 0 to rows-1 and the right half the rest. With 5 entries,
            // row 0 pairs entries 0 and 3, row 1 pairs 1 and 4, and row 2 holds only entry 2.
            int rightIndex = (guidelineIndex + rows);

            if (rightIndex < numOfGuidelines) {
                rightGuidelineVariant = guidelineVariants.get(guidelineIndex + rows);
            }

            CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
            XWPFTableRow newRow = new XWPFTableRow(ctrow, tbl);
            insertGuidelineDataIntoRow(leftGuidelineVariant, newRow, 0);
            // With no right entry, the last three cells are left as copied from the template row.
            if (rightGuidelineVariant != null) {
                insertGuidelineDataIntoRow(rightGuidelineVariant, newRow, GUIDELINE_TABLE_SIZE);
            }

            tbl.addRow(newRow, rowIndex + guidelineIndex + 1);
        }
    }

    /**
     * Returns the first run with text in the cell's first paragraph. It falls back to the first
     * run when all are empty, and creates a run only when the paragraph has none. The cell must
     * have at least one paragraph.
     */
    private XWPFRun getRunToUpdateFromCell(XWPFTableCell cell) {
        XWPFRun r;
        XWPFParagraph paragraph = cell.getParagraphs().get(0);
        List<XWPFRun> runs = paragraph.getRuns();

        // Sometimes there are multiple runs per cell
        int runIndex = 0;
        for (int i = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            if (!run.text().isEmpty()) {
                runIndex = i;
                break;
            }
        }

        if (paragraph.getRuns().size() <= runIndex) {
            r = paragraph.createRun();
        } else {
            r = paragraph.getRuns().get(runIndex);
        }
        return r;
    }

    /**
     * Blanks every run rather than removing it, so the runs and their formatting survive for the
     * caller to write into.
     */
    private void clearTableCell(XWPFTableCell cell) {
        for (XWPFParagraph paragraph : cell.getParagraphs()) {
            for (XWPFRun r : paragraph.getRuns()) {
                r.setText("", 0);
            }
        }
    }

    /**
     * Handles a tag found in body text. The tag's run is blanked for every tag, but only the
     * whole-genome tag inserts a table at the paragraph.
     */
    void insertTable(String tag, XWPFRun run, XWPFParagraph paragraph, XWPFDocument docx) {
        run.setText("", 0);
        if (tag.equals(TemplateTableTags.WHOLE_GENOME_RESULTS)) {
            insertWGRTableIntoParagraph(paragraph, docx);
        }
    }

    /**
     * Must run after the tables are filled, since it relies on the tag row or the blank template
     * row still being present. A table qualifies either by still holding the whole-genome tag or
     * by a header reading Chromosome, Finding, Tier. Merging comes before the row removal, while
     * the row indexes it computed are still valid.
     */
    void mergeInsertedTable(XWPFDocument docx) {
        for (XWPFTable t : docx.getTables()) {
            FoundTableTag detectedTag = detectTableTag(t);
            boolean hasWgrTag = detectedTag.getTableType().equals(TemplateTableTags.WHOLE_GENOME_RESULTS);
            boolean hasCorrectColumns = hasWgrTableColumns(t);

            if (hasWgrTag || hasCorrectColumns) {
                mergeWgrCells(t);
                // Row 1 is the blank template row that insertRowIntoNewTable adds to tables built
                // in body text.
                t.removeRow(hasWgrTag ? detectedTag.getRowIndex() : 1);
            }
        }
    }

    /**
     * Returns false as soon as a header cell lacks the expected name for its position, and for any
     * cell past the third. So only a first row of at most three cells reading Chromosome, Finding,
     * Tier in order passes; a first row with no cells also passes.
     */
    private boolean hasWgrTableColumns(XWPFTable t) {
        XWPFTableRow tableRow = t.getRow(0);
        List<XWPFTableCell> cellList = tableRow.getTableCells();
        for (int cellIndex = 0; cellIndex < cellList.size(); cellIndex++) {
            XWPFTableCell cell = cellList.get(cellIndex);
            if ((cellIndex != WGR_CHROMOSOME_INDEX || !cell.getText().equals(WGR_CHROMOSOME)) &&
                    (cellIndex != WGR_FINDING_INDEX || !cell.getText().equals(WGR_FINDING)) &&
                    (cellIndex != WGR_TIER_INDEX || !cell.getText().equals(WGR_TIER))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the table at the paragraph: header in row 0, a blank template row at 1, then the data
     * written below that row.
     */
    private void insertWGRTableIntoParagraph(XWPFParagraph paragraph, XWPFDocument docx) {
        XmlCursor cursor = paragraph.getCTP().newCursor();
        XWPFTable wgrTable = docx.insertNewTbl(cursor);
        createWGRHeader(wgrTable);
        insertRowIntoNewTable(wgrTable);
        try {
            populateWGRTable(wgrTable, 1);
        } catch (Exception e) {
            throw new CompletionException("Error inserting " + TemplateTableTags.WHOLE_GENOME_RESULTS + " table into report.");
        }
    }

    /**
     * The code expects the new table to hold one row with one cell, so each addNewCol adds the
     * next column before its header text is set. The setText calls create the runs that the
     * bolding loop reads.
     */
    private void createWGRHeader(XWPFTable wgrTable) {
        XWPFTableRow headerRow = wgrTable.getRow(0);
        XWPFTableCell cell = headerRow.getCell(WGR_CHROMOSOME_INDEX);
        cell.setText(WGR_CHROMOSOME);
        wgrTable.addNewCol();
        XWPFTableCell cell2 = headerRow.getCell(WGR_FINDING_INDEX);
        cell2.setText(WGR_FINDING);
        wgrTable.addNewCol();
        XWPFTableCell cell3 = headerRow.getCell(WGR_TIER_INDEX);
        cell3.setText(WGR_TIER);

        for (XWPFTableCell cellX : headerRow.getTableCells()) {
            XWPFParagraph paragraph = cellX.getParagraphs().get(0);
            paragraph.setAlignment(ParagraphAlignment.CENTER);
            paragraph.getRuns().get(0).setBold(true);
        }
    }

    /**
     * Writes rows for every chromosome of the organism in index order, each chromosome's findings
     * sorted by start, beginning just after row startIndex. Each row is copied from the row
     * written before it, so the row at startIndex is the template only for the first one. A
     * chromosome without findings still gets one row.
     */
    private void populateWGRTable(XWPFTable wgrTable, int startIndex) throws IOException, XmlException {
        Map<Integer, List<WGRObject>> chrWgrMap = getChrWgrs();
        int rowIndex = startIndex;
        for (int chrInd = 0; chrInd < organismInfo.chromosomes().length; chrInd++) {
            ChromosomeInfo chr = organismInfo.chromosomes()[chrInd];
            List<WGRObject> chrToWrite = chrWgrMap.getOrDefault(chrInd, createEmptyChrWgr(chrInd, chr));
            Collections.sort(chrToWrite);

            for (WGRObject wgr : chrToWrite) {
                writeWgrRow(wgrTable, wgr, rowIndex);
                rowIndex++;
            }
        }
    }

    /**
     * Placeholder row reading None with an empty tier, whose region spans the chromosome from
     * minStart to maxEnd.
     */
    private List<WGRObject> createEmptyChrWgr(int chrInd, ChromosomeInfo chr) {
        return Collections.singletonList(new WGRObject(ChromosomeRegion.createWithinChromosome(organismInfo, chrInd, chr.minStart, chr.maxEnd), "None", ""));
    }

    /**
     * Groups the selected events by chromosome index. The Chromosome Region value may hold several
     * regions separated by semicolons. Each kept region becomes an object carrying the event's
     * full ISCN text and classification, so an event spanning two chromosomes is listed under
     * both.
     */
    private Map<Integer, List<WGRObject>> getChrWgrs() {
        Collections.sort(eventRowIndexes);
        Map<Integer, List<WGRObject>> chrWgrs = new HashMap<>();
        for (Integer eventRowIndex : eventRowIndexes) {
            int eventRow = eventRowIndex;
            String chrRegion = eventRenderer.getModelValue("Chromosome Region", eventRow);
            String iscn = eventRenderer.getModelValue("ISCN Nomenclature", eventRow);
            String classification = eventRenderer.getModelValue("Classification", eventRow);
            String[] chromRegions = chrRegion.split(";");
            List<WGRObject> wgrsForEvent = new ArrayList<>();

            for (String chromRegion : chromRegions) {
                ChromosomeRegion r = ChromosomeRegion.create(organismInfo, chromRegion);
                // A region is dropped only when its chromosome name equals that of the first
                // region kept for this event. For regions on chromosomes A, A, B, B this keeps the
                // first A region and both B regions.
                if (wgrsForEvent.isEmpty() || !wgrsForEvent.get(0).chromosomeRegion.chromName().equals(r.chromName())) {
                    wgrsForEvent.add(new WGRObject(r, iscn, classification));
                }
            }

            for (WGRObject w : wgrsForEvent) {
                int chrId = w.chromosomeRegion.chromosome();
                if (!chrWgrs.containsKey(chrId)) {
                    chrWgrs.put(chrId, new ArrayList<>());
                }
                chrWgrs.get(w.chromosomeRegion.chromosome()).add(w);
            }
        }
        return chrWgrs;
    }

    /* Takes in a table, wgr object, and row index and inserts the wgr object at the passed in row index */
    private void writeWgrRow(XWPFTable wgrTable, WGRObject wgr, int rowIndex) throws IOException, XmlException {
        // The row at rowIndex is copied and the copy goes directly below it. Every cell is cleared
        // and rewritten, and any cell past the second receives the tier.
        XWPFTableRow emptyRow = wgrTable.getRow(rowIndex);
        CTRow ctrow = CTRow.Factory.parse(emptyRow.getCtRow().newInputStream());
        XWPFTableRow newRow = new XWPFTableRow(ctrow, wgrTable);
        for (int cellIndex = 0; cellIndex < newRow.getTableCells().size(); cellIndex++) {
            XWPFTableCell cell = newRow.getCell(cellIndex);
            XWPFRun run = getRunToUpdateFromCell(cell);
            clearTableCell(cell);
            if (cellIndex == WGR_CHROMOSOME_INDEX) {
                run.setText(wgr.getChr(), 0);
            } else if (cellIndex == WGR_FINDING_INDEX) {
                run.setText(wgr.finding, 0);
            } else {
                run.setText(wgr.tier, 0);
            }
        }
        wgrTable.addRow(newRow, rowIndex + 1);
    }

    private void mergeWgrCells(XWPFTable t) {

        /* Keeps track of whether consecutive rows share the same first column. The start and end indexes of cells
        that need merging are stored first and the merges are performed afterwards by a different method */
        List<Pair<Integer, Integer>> listOfCellsNeedingMerge = new ArrayList<>();
        String lastChr = "";
        int firstOccurrence = 0;
        for (int rowIndex = 0; rowIndex < t.getRows().size(); rowIndex++) {
            XWPFTableRow row = t.getRow(rowIndex);
            XWPFTableCell chrCell = row.getCell(0);
            String cellText = chrCell.getText();

            // A change of name closes the previous run of equal names; a gap larger than one row
            // means at least two rows share that name. With rows Chromosome, blank, Chr 1, Chr 1,
            // Chr 2, Chr 2 the ranges found are (0,-1), (2,3) and (4,5). The first range comes
            // from row 0 meeting the empty starting name and is ignored by mergeCellsVertically.
            if (!cellText.equals(lastChr)) {
                if (firstOccurrence + 1 != rowIndex) {
                    listOfCellsNeedingMerge.add(new Pair<>(firstOccurrence, rowIndex - 1));
                }
                firstOccurrence = rowIndex;
                lastChr = cellText;
            } else if (rowIndex == t.getRows().size() - 1) {
                // If we have a last row and it needs to be merged, the previous check won't detect it so check here
                listOfCellsNeedingMerge.add(new Pair<>(firstOccurrence, rowIndex));
            }
        }

        for (Pair<Integer, Integer> mergePairs : listOfCellsNeedingMerge) {
            mergeCellsVertically(t, 0, mergePairs.first, mergePairs.second);
        }
    }

    /**
     * Marks the first cell of the range to restart a vertical merge and each later cell to
     * continue it, so Word shows them as one cell. An empty or inverted range does nothing.
     */
    private void mergeCellsVertically(XWPFTable table, int col, int fromRow, int toRow) {
        if (toRow <= fromRow) return;
        for (int rowIndex = fromRow; rowIndex <= toRow; rowIndex++) {
            XWPFTableCell cell = table.getRow(rowIndex).getCell(col);
            CTTcPr tcPr = cell.getCTTc().addNewTcPr();
            CTVMerge vMerge = tcPr.addNewVMerge();

            if (rowIndex == fromRow) {
                vMerge.setVal(STMerge.RESTART);
            } else {
                vMerge.setVal(STMerge.CONTINUE);
            }

            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        }
    }

    /**
     * Adds a copy of the header row at index 1 with each cell's first run blanked and unbolded. It
     * is the template populateWGRTable copies from and the row mergeInsertedTable later removes.
     * Each header cell must already have a run, which createWGRHeader provides.
     */
    private void insertRowIntoNewTable(XWPFTable table) {
        try {
            XWPFTableRow oldRow = table.getRow(0);
            CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
            XWPFTableRow newRow = new XWPFTableRow(ctrow, table);
            for (XWPFTableCell cell : newRow.getTableCells()) {
                XWPFRun r = cell.getParagraphs().get(0).getRuns().get(0);
                r.setText("", 0);
                r.setBold(false);
            }
            table.addRow(newRow, 1);
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    /**
     * One result row: a chromosome region, the ISCN text shown as the finding and the
     * classification shown as the tier. Ordering is by region start through compareByStarts.
     */
    static class WGRObject implements Comparable<WGRObject> {
        private final ChromosomeRegion chromosomeRegion;
        private final String finding;
        private final String tier;

        WGRObject(ChromosomeRegion chromosomeRegion, String iscn, String classification) {
            this.chromosomeRegion = chromosomeRegion;
            this.finding = iscn;
            this.tier = classification;
        }

        /**
         * Text for the chromosome column: "Chr " followed by the chromosome's short name.
         */
        String getChr() {
            return "Chr " + chromosomeRegion.getChromInfo().shortName();
        }

        @Override
        public int compareTo(@NotNull WGRObject otherWgr) {
            return ChromosomeRegion.compareByStarts(this.chromosomeRegion, otherWgr.chromosomeRegion);
        }
    }

    @Value
    private static class FoundTableTag {
        String tableType;
        int rowIndex;
        static final FoundTableTag EMPTY_TABLE_OBJ = new FoundTableTag("", 0);
    }
}
