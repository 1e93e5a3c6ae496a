/*
 * Fills a Word template from table model data, where a merge field is a run wrapped in guillemets
 * with a two-character prefix: S: takes a sample attribute, T: goes to
 * TemplateReportTableGenerator, and E: is rendered once per event row. createReport replaces tags
 * in the body, default header and default footer paragraphs, and expands paragraphs between pairs
 * of «Repeat» markers once per event. It then fills table rows holding E: tags, and finally
 * serializes and reloads the document before merging inserted tables. EventRenderer supplies event
 * values to both the paragraph path and the table path.
 */
package bd.nexus.admin.templateReport;

import bd.nexus.view.cn.drilldown.sidepanel.GuidelineVarsTableData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.table.TableModel;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRow;

public class TemplateReportGenerator extends TemplateReportParser {
    /**
     * Model row indexes of the events to report; their order is the order in which repeated
     * paragraphs and table rows appear in the output.
     */
    private final List<Integer> eventRowIndexes;
    /**
     * Values for S: tags, keyed by the tag text after the prefix; a tag missing from this map
     * aborts the report.
     */
    private final Map<String, String> sampleTypeAttributes;
    private final EventRenderer eventRenderer;
    private final TemplateReportTableGenerator tableGenerator;
    private final InterpretationDOMConverter interpretationDomConverter;
    private final ListIdHelper listIdHelper;

    public TemplateReportGenerator(TableModel model, List<Integer> eventRowIndexes, Map<String, String> sampleTypeAttributes,OrganismInfo organismInfo,GuidelineVarsTableData guidelineVarsData) {
        this.eventRowIndexes = eventRowIndexes;
        this.sampleTypeAttributes = sampleTypeAttributes;
        this.eventRenderer = new EventRenderer(model);
        // The table generator gets its own copy of the event index list, so changes it makes to
        // that list do not reach this class.
        this.tableGenerator = new TemplateReportTableGenerator(eventRenderer, new ArrayList<>(eventRowIndexes),organismInfo,guidelineVarsData);
        this.interpretationDomConverter = new InterpretationDOMConverter(model);
        this.listIdHelper = new ListIdHelper();
    }

    /**
     * The stream is read once by the XWPFDocument constructor; the document returned is the
     * reloaded one, not the instance edited here.
     */
    public XWPFDocument createReport(InputStream templateStream) throws IOException, XmlException {
        XWPFDocument docx = new XWPFDocument(templateStream);
        replaceTags(docx.getParagraphs(), docx);

        // Only the default header and footer are processed, and either may be null.
        XWPFHeader header = docx.getHeaderFooterPolicy().getDefaultHeader();
        if(header != null) {
            replaceTags(header.getParagraphs(), docx);
        }

        XWPFFooter footer = docx.getHeaderFooterPolicy().getDefaultFooter();
        if(footer != null) {
            replaceTags(footer.getParagraphs(), docx);
        }

        updateTables(docx);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        docx.write(byteArrayOutputStream);
        InputStream input = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        XWPFDocument reloadedDocx = new XWPFDocument(input); // we have to reload the document
        tableGenerator.mergeInsertedTable(reloadedDocx);
        return reloadedDocx;
    }

    /**
     * Single pass: a paragraph with a «Repeat» run toggles repeat mode and is queued for deletion,
     * any other paragraph has its S: and T: tags replaced at once, and paragraphs seen in repeat
     * mode are recorded for expansion. Markers are deleted before expansion, so recorded indexes
     * are stored as post-deletion positions.
     */
    private void replaceTags(List<XWPFParagraph> paragraphs, XWPFDocument docx) {
        boolean repeatingParagraphs = false;

        List<Integer> repeatingParagraphsIndexes = new ArrayList<>();
        List<Integer> paragraphsToDelete = new ArrayList<>();

        for (int currentParagraphIndex = 0; currentParagraphIndex < paragraphs.size(); ++currentParagraphIndex) {
            XWPFParagraph paragraph = paragraphs.get(currentParagraphIndex);
            List<XWPFRun> allRuns = paragraph.getRuns();

            if(allRuns != null) {
                if(containsRepeatTag(allRuns)) {
                    paragraphsToDelete.add(currentParagraphIndex);
                    repeatingParagraphs = !repeatingParagraphs;
                } else {
                    replaceTagsInParagraph(allRuns, paragraph, docx);
                }

                if(repeatingParagraphs && !paragraphsToDelete.contains(currentParagraphIndex)) {
                    // Subtracting the markers seen so far gives the index after they are deleted:
                    // for «Repeat», A, B, «Repeat» at 1 to 4, A and B are recorded as 1 and 2.
                    repeatingParagraphsIndexes.add(currentParagraphIndex - paragraphsToDelete.size());
                }
            }
        }
        deleteParagraphs(paragraphs, paragraphsToDelete);
        replaceTagsInRepeatingParagraphs(repeatingParagraphsIndexes, docx);
    }

    /**
     * Only S: and T: are handled here; E: tags stay in place for the per-event copies. A tag
     * shorter than two characters makes substring throw.
     */
    private void replaceTagsInParagraph(List<XWPFRun> allRuns, XWPFParagraph paragraph, XWPFDocument docx) {
        for(XWPFRun run : allRuns) {
            if(isMergeField(run.text())) {
                String tagWithPrefix = extractTag(run.text());
                String tagPrefix = tagWithPrefix.substring(0, 2);
                String tag = tagWithPrefix.substring(2);
                if(tagPrefix.equals("S:")) {
                    replaceSampleLevelTag(tag, run);
                } else if(tagPrefix.equals("T:")) {
                    tableGenerator.insertTable(tag, run, paragraph, docx);
                }
            }
        }
    }

    private void replaceSampleLevelTag(String tag, XWPFRun run) {
        if (sampleTypeAttributes.containsKey(tag)) {
            String value = sampleTypeAttributes.get(tag);
            // Text position 0 of the run is overwritten, so the whole merge field is replaced by
            // the value.
            run.setText(value, 0);
        } else {
            throw new CompletionException("Error creating the report. An invalid sample type attribute has been found: " + tag);
        }
    }

    private void replaceEventLevelTag(String tag, XWPFRun run, int eventRowIndex) {
        eventRenderer.updateRunWithValue(tag, run, eventRowIndex);
    }

    private void deleteParagraphs(List<XWPFParagraph> paragraphs, List<Integer> paragraphsToDelete) {
        // Sorted descending in place, so removing a later paragraph never shifts one still to be
        // removed; the caller's list is reordered as a side effect.
        paragraphsToDelete.sort(Collections.reverseOrder());
        for(int index: paragraphsToDelete) {
        	XWPFDocument doc = paragraphs.get(index).getDocument();
            // Removal works on body element positions, which also count tables, so the index in
            // the paragraph list cannot be used directly.
            int position = doc.getPosOfParagraph(paragraphs.get(index));
            doc.removeBodyElement(position);
        }
    }

    /**
     * Inserts an empty paragraph at the cursor and returns a detached paragraph over a copy of the
     * source XML; the caller puts the copy in place with setParagraph.
     */
    private XWPFParagraph copyParagraph(int currentParagraphIndex, XWPFDocument doc, XmlCursor cursor) {
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        XWPFParagraph paragraph = paragraphs.get(currentParagraphIndex);
        doc.insertNewParagraph(cursor);
                
        return new XWPFParagraph((CTP) paragraph.getCTP().copy(), doc);
    }

    private void replaceTagsInRepeatingParagraphs(List<Integer> repeatingParagraphsIndexes, XWPFDocument docx) {
        List<List<Integer>> listOfRepeatingSets = getListOfRepeatingSets(repeatingParagraphsIndexes);
        List<XWPFParagraph> paragraphs = docx.getParagraphs();

        // Sets are processed from last to first so that inserting copies after a later set, and
        // deleting its templates, does not shift the indexes of earlier sets.
        for(int listIndex=listOfRepeatingSets.size()-1; listIndex>=0; listIndex--) {
            List<Integer> repeatingParagraphSet = listOfRepeatingSets.get(listIndex);
            insertCopiesOfRepeatingParagraphs(repeatingParagraphSet, paragraphs, docx);
            // A set's templates are deleted once its copies are in, while its indexes are still valid.
            deleteParagraphs(docx.getParagraphs(), repeatingParagraphSet);
        }
    }

    private void insertCopiesOfRepeatingParagraphs(List<Integer> repeatingParagraphSet, List<XWPFParagraph> paragraphs, XWPFDocument docx) {
        // Copies go right after the set's last template paragraph, read before the set is sorted
        // descending; inserting after the templates keeps their indexes valid for the later
        // deletion.
        int insertIndex = repeatingParagraphSet.get(repeatingParagraphSet.size() - 1) + 1;
        repeatingParagraphSet.sort(Collections.reverseOrder());

        // When the set ends the document, an empty paragraph is appended so there is an anchor for
        // the cursor.
        boolean shouldCreateNewParagraph = paragraphs.size() == insertIndex;
        if (shouldCreateNewParagraph) {
            docx.createParagraph();
        }

        XWPFParagraph paragraphInsertIndex = paragraphs.get(insertIndex);
        XmlCursor cursor = paragraphInsertIndex.getCTP().newCursor();
        // Each copy is set at insertIndex, ahead of those already inserted, so walking events and
        // template paragraphs from last to first leaves forward order: events e1, e2 and templates
        // A, B give A(e1), B(e1), A(e2), B(e2).
        for(int i = eventRowIndexes.size()-1; i >= 0; --i) {
            int eventRowIndex = eventRowIndexes.get(i);
            for(int index : repeatingParagraphSet) {
                XWPFParagraph sourceP = paragraphs.get(index);
                // A paragraph holding the E:Variant Interpretation tag is not copied; the event's
                // interpretation is rendered as formatted content at the cursor instead.
                if (isVariantInterpretationParagraph(sourceP)) {
                    insertHtmlObjectsIntoCopy(eventRowIndex, docx, index, cursor, insertIndex);
                } else {
                    XWPFParagraph copy = copyParagraph(index, docx, cursor);
                    replaceEventTagsInParagraph(copy, eventRowIndex);
                    docx.setParagraph(copy, insertIndex);
                    cursor.toParent();
                }
            }
        }
    }

    private void insertHtmlObjectsIntoCopy(int eventRowIndex, XWPFDocument docx, int index, XmlCursor cursor, int insertIndex) {
        List<InterpretationHtmlObject> interpHtmlList = interpretationDomConverter.getInterpretationTextWithStyles(eventRowIndex);
        // Objects are visited from last to first, as the copies are, each with a fresh visitor
        // sharing the cursor and the list id helper.
        for (int htmlObjectIndex=interpHtmlList.size()-1; htmlObjectIndex >=0; htmlObjectIndex--) {
            InterpretationHtmlObject iho = interpHtmlList.get(htmlObjectIndex);
            HtmlBodyVisitor visitor = new HtmlBodyVisitor(docx, cursor, eventRenderer, listIdHelper, insertIndex, index);
            iho.accept(visitor);
        }
    }

    /**
     * Splits the ascending index list into runs of consecutive values, so [1, 2, 5, 6, 7] becomes
     * [[1, 2], [5, 6, 7]]; lastIndex starts at -1 so index 0 opens the first group without
     * flushing an empty one. Two sections whose markers are adjacent become consecutive once the
     * markers are gone and form one set.
     */
    private List<List<Integer>> getListOfRepeatingSets(List<Integer> repeatingParagraphsIndexes) {
        List<List<Integer>> listOfSets = new ArrayList<>();

        int lastIndex = -1;
        List<Integer> group = new ArrayList<>();
        for(int repeatIndex : repeatingParagraphsIndexes) {
            if(repeatIndex != lastIndex + 1) {
                if(!group.isEmpty()) {
                    listOfSets.add(group);
                }
                group = new ArrayList<>();
            }
            group.add(repeatIndex);
            lastIndex = repeatIndex;
        }
        if(!group.isEmpty()) {
            listOfSets.add(group);
        }

        return listOfSets;
    }

    /**
     * Every merge field in the copy is resolved for the event with its two-character prefix
     * dropped, whatever it is; S: fields were already replaced before copying.
     */
    private void replaceEventTagsInParagraph(XWPFParagraph paragraph, int eventRowIndex) {
        List<XWPFRun> allRuns = paragraph.getRuns();
        if (allRuns != null) {
            for (XWPFRun run : allRuns) {
                if(isMergeField(run.text())) {
                    String tagWithPrefix = extractTag(run.text());
                    String tag = tagWithPrefix.substring(2);
                    replaceEventLevelTag(tag, run, eventRowIndex);
                }
            }
        }
    }

    private void updateTables(XWPFDocument docx) throws IOException, XmlException {

        tableGenerator.insertDataForTableTags(docx);
        replaceTagsInTable(docx);
    }

    /**
     * For each body table, rows holding an E: tag are templates: S: tags are filled in place, each
     * template row is copied once per event below the last template row, and the templates are
     * then removed.
     */
    private void replaceTagsInTable(XWPFDocument docx) throws IOException, XmlException {
        for (XWPFTable tbl : docx.getTables()) {
            ArrayList<Integer> tableEventRowIndexes = new ArrayList<>();
            int rowIndex = 0;
            for (XWPFTableRow row : tbl.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        List<XWPFRun> allRuns = paragraph.getRuns();
                        if (allRuns != null) {
                            for (XWPFRun run : allRuns) {
                                if (isMergeField(run.text())) {
                                    String tagWithPrefix = extractTag(run.text());
                                    String tagPrefix = tagWithPrefix.substring(0, 2);
                                    String tag = tagWithPrefix.substring(2);
                                    if (tagPrefix.equals("S:")) {
                                        replaceSampleLevelTag(tag, run);
                                    } else if (tagPrefix.equals("E:")) {
                                        // A row is recorded once even when several cells carry E:
                                        // tags, and rows are recorded in ascending order.
                                        if (!tableEventRowIndexes.contains(rowIndex)) {
                                            tableEventRowIndexes.add(rowIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                rowIndex++;
            }
            // Offset grows by one per added row so copies stack in event order: templates at rows
            // 2 and 3 with two events give rows 4 to 7 as event 1 row 2, event 1 row 3, event 2
            // row 2, event 2 row 3.
            int offset=1;
            for (int i = 0; i < eventRowIndexes.size(); i++) {
                for (int j = 0; j < tableEventRowIndexes.size(); j++) {
                    XWPFTableRow oldRow = tbl.getRow(tableEventRowIndexes.get(j));
                    // Parsing the row's XML stream yields an independent CTRow, so filling the
                    // copy leaves the template row untouched for the next event.
                    CTRow ctrow = CTRow.Factory.parse(oldRow.getCtRow().newInputStream());
                    XWPFTableRow newRow = new XWPFTableRow(ctrow, tbl);
                    tbl.addRow(updateEventRow(newRow, i, docx), tableEventRowIndexes.get(tableEventRowIndexes.size() - 1) + offset);
                    offset++;
                }
            }

            // Delete template tbl_row
            for (int i = 0; i < tableEventRowIndexes.size(); i++) {
                // Each removal shifts later rows up by one, so the i-th template sits at its
                // recorded index minus i: templates at 2 and 3 are removed at 2 and then at 2
                // again.
                tbl.removeRow(tableEventRowIndexes.get(i) - i);
            }

        }
    }

    /**
     * callDetailsIndex is a position in eventRowIndexes, not a model row. Text tags are replaced
     * first; cells whose tag is exactly E:Variant Interpretation, compared case-sensitively here,
     * then receive the interpretation as formatted content through HtmlTableVisitor, in list
     * order.
     */
    private XWPFTableRow updateEventRow(XWPFTableRow row, int callDetailsIndex, XWPFDocument docx) {
        List<Integer> cellsWithInterpretationTag = new ArrayList<>();
        for (int i = 0; i < row.getTableCells().size(); i++) {
            XWPFTableCell cell = row.getTableCells().get(i);
            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                List<XWPFRun> allRuns = paragraph.getRuns();
                if (allRuns != null) {
                    for (XWPFRun run : allRuns) {
                        if (isMergeField(run.text())) {
                            String tagWithPrefix = extractTag(run.text());
                            String tag = tagWithPrefix.substring(2);
                            if (tagWithPrefix.equals("E:Variant Interpretation")) {
                                cellsWithInterpretationTag.add(i);
                            }
                            replaceEventLevelTag(tag, run, eventRowIndexes.get(callDetailsIndex));
                        }
                    }
                }
            }
        }

        for (int i: cellsWithInterpretationTag){
            XWPFTableCell cell = row.getTableCells().get(i);
            List<InterpretationHtmlObject> interpHtmlList = interpretationDomConverter.getInterpretationTextWithStyles(eventRowIndexes.get(callDetailsIndex));

            for (InterpretationHtmlObject iho : interpHtmlList) {
                HtmlTableVisitor visitor = new HtmlTableVisitor(docx, cell, eventRenderer, listIdHelper);
                iho.accept(visitor);
            }
        }

        return row;
    }
}
