package bd.nexus.admin.templateReport;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFAbstractNum;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;

/**
 * Writes interpretation HTML into a table cell, always appending new paragraphs after the cell's
 * existing ones.
 */
public class HtmlTableVisitor implements InterpretationHtmlVisitor {
    private final XWPFDocument docx;
    private final XWPFTableCell cell;
    private final EventRenderer eventRenderer;
    private final ListIdHelper listIdHelper;

    HtmlTableVisitor(XWPFDocument docx, XWPFTableCell cell, EventRenderer eventRenderer, ListIdHelper listIdHelper) {
        this.docx = docx;
        this.cell = cell;
        this.eventRenderer = eventRenderer;
        this.listIdHelper = listIdHelper;
    }

    @Override
    public void visit(InterpretationParagraph htmlObject) {
        XWPFParagraph paragraph = cell.addParagraph();
        insertHtmlTextIntoParagraph(htmlObject.getInterpretationWithStylesList(), paragraph, eventRenderer);
    }

    @Override
    public void visit(InterpretationList htmlObject) {
        addInterpretationListIntoCell(htmlObject, docx, cell);
    }

    private void addInterpretationListIntoCell(InterpretationList il, XWPFDocument docx, XWPFTableCell cell) {
        List<InterpretationList.ListItem> listItems = il.getListItems();
        //CTAbstractNum is the low level xml bean version of this XWPF object. Access it with a factory since it cant be instantiated otherwise
        CTAbstractNum cTAbstractNum = CTAbstractNum.Factory.newInstance();
        //Set and increment the list ID so we don't merge two different lists together
        cTAbstractNum.setAbstractNumId(BigInteger.valueOf(listIdHelper.getListNumId()));
        listIdHelper.incrementId();

        CTLvl cTLvl = cTAbstractNum.addNewLvl();
        InterpretationList.ListType type = il.getListType();
        // Cell lists use level 0, the same as body lists.
        cTLvl.setIlvl(BigInteger.valueOf(0));
        setListType(type, cTLvl);
        //Create the abstract num object so we can create a unique numbering object for this list
        XWPFAbstractNum abstractNum = new XWPFAbstractNum(cTAbstractNum);
        XWPFNumbering numbering = docx.createNumbering();
        BigInteger abstractNumID = numbering.addAbstractNum(abstractNum);
        BigInteger numID = numbering.addNum(abstractNumID);
        //Put the list into the table cell now
        insertListIntoCell(listItems, numID, cell);
    }

    private void insertListIntoCell(List<InterpretationList.ListItem> listItems, BigInteger numID, XWPFTableCell cell) {
        // Items are appended in forward order because addParagraph always adds to the end of the
        // cell.
        for (InterpretationList.ListItem item : listItems) {
            XWPFParagraph newVIPara = cell.addParagraph();

            newVIPara.setNumID(numID);
            newVIPara.setIndentFromLeft(360);

            clearParagraph(newVIPara);
            insertHtmlTextIntoParagraph(item.getInterpretationWithStylesList(), newVIPara, eventRenderer);
        }
    }
}
