package bd.nexus.admin.templateReport;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

/**
 * Inserts interpretation HTML into the document body by copying an existing paragraph as a
 * template at the cursor position.
 */
public class HtmlBodyVisitor implements InterpretationHtmlVisitor {
    private final XWPFDocument docx;
    private final XmlCursor cursor;
    private final EventRenderer eventRenderer;
    private final ListIdHelper listIdHelper;
    private final int insertIndex;
    private final int index;

    HtmlBodyVisitor(XWPFDocument docx, XmlCursor cursor, EventRenderer eventRenderer, ListIdHelper listIdHelper, int insertIndex, int index) {
        this.docx = docx;
        this.cursor = cursor;
        this.eventRenderer = eventRenderer;
        this.listIdHelper = listIdHelper;
        this.insertIndex = insertIndex;
        this.index = index;
    }

    @Override
    public void visit(InterpretationParagraph htmlObject) {
        insertInterpParaIntoDocument(htmlObject, docx, cursor, index, insertIndex);
    }

    @Override
    public void visit(InterpretationList htmlObject) {
        // Lists copy the paragraph one before index as their template, unlike single paragraphs
        // which copy index itself.
        insertListIntoCopiedParagraphs(htmlObject, docx, index - 1, insertIndex, cursor);
    }

    private void insertInterpParaIntoDocument(InterpretationParagraph ip, XWPFDocument docx, XmlCursor cursor, int copyIndex, int insertIndex) {
        XWPFParagraph newVIPara = copyParagraph(copyIndex, docx, cursor);

        clearParagraph(newVIPara);
        insertHtmlTextIntoParagraph(ip.getInterpretationWithStylesList(), newVIPara, eventRenderer);
        // setParagraph replaces the paragraph at insertIndex, so each insertion overwrites that
        // slot with the filled copy.
        docx.setParagraph(newVIPara, insertIndex);
        // Moves the cursor back up after insertNewParagraph leaves it inside the new paragraph, so
        // the next insertion starts from the same level.
        cursor.toParent();
    }

    private XWPFParagraph copyParagraph(int currentParagraphIndex, XWPFDocument doc, XmlCursor cursor) {
        List<XWPFParagraph> paragraphs = doc.getParagraphs();
        XWPFParagraph paragraph = paragraphs.get(currentParagraphIndex);
        // The new empty paragraph only reserves the spot at the cursor; the returned copy is what
        // gets filled and set.
        doc.insertNewParagraph(cursor);
        return new XWPFParagraph((CTP) paragraph.getCTP().copy(), doc);
    }

    private void insertListIntoCopiedParagraphs(InterpretationList il, XWPFDocument docx, int index, int insertIndex, XmlCursor cursor) {
        List<InterpretationList.ListItem> listItems = il.getListItems();
        //CTAbstractNum is the low level xml bean version of this XWPF object. Access it with a factory since it cant be instantiated otherwise
        CTAbstractNum cTAbstractNum = CTAbstractNum.Factory.newInstance();
        //Set and increment the list ID so we don't merge two different lists together
        cTAbstractNum.setAbstractNumId(BigInteger.valueOf(listIdHelper.getListNumId()));
        listIdHelper.incrementId();
        //Create and set the list type
        InterpretationList.ListType type = il.getListType();
        CTLvl cTLvl = cTAbstractNum.addNewLvl();
        // Body lists use level 0; the table visitor uses level 1.
        cTLvl.setIlvl(BigInteger.valueOf(0));
        setListType(type, cTLvl);
        //Create the abstract num object so we can create a unique numbering object for this list
        XWPFAbstractNum abstractNum = new XWPFAbstractNum(cTAbstractNum);
        XWPFNumbering numbering = docx.createNumbering();
        BigInteger abstractNumID = numbering.addAbstractNum(abstractNum);
        BigInteger numID = numbering.addNum(abstractNumID);
        //Proceed with putting the list into the document
        insertListIntoDocument(listItems, numID, index, docx, cursor, insertIndex);
    }

    private void insertListIntoDocument(List<InterpretationList.ListItem> listItems, BigInteger numID, int index, XWPFDocument docx, XmlCursor cursor, int insertIndex) {
        //For each copied paragraph that we will use as a template, clear it then fill it with a list item
        for (int listIndex = listItems.size() - 1; listIndex >= 0; listIndex--) {
            InterpretationList.ListItem item = listItems.get(listIndex);

            XWPFParagraph newVIPara = copyParagraph(index, docx, cursor);

            newVIPara.setNumID(numID);
            // 360 twips is a quarter inch of left indent for each list item.
            newVIPara.setIndentFromLeft(360);

            clearParagraph(newVIPara);
            insertHtmlTextIntoParagraph(item.getInterpretationWithStylesList(), newVIPara, eventRenderer);

            docx.setParagraph(newVIPara, insertIndex);
            cursor.toParent();
        }
    }
}
