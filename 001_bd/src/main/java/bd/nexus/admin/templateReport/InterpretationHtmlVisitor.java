package bd.nexus.admin.templateReport;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * Visitor over the html objects of an interpretation.
 */
public interface InterpretationHtmlVisitor {


    public static final int DEFAULT_LIST_INDENT_SIZE = 360;

    void visit( InterpretationParagraph documentParagraph );

    void visit( InterpretationList interpretationList );


    /* ----------- defaults -----------------*/


    default void clearParagraph( XWPFParagraph paragraph ) {
        // Only the first text element of each run is blanked. The runs themselves remain in the
        // paragraph.
        for( XWPFRun r: paragraph.getRuns() ) {
            r.setText("", 0); // clear all text at position 0, the first text item
        }
    }

    /**
     * Specify the list bullet or number
     * @param type ListType
     * @param cTLvl CTLvl
     */
    default void setListType( InterpretationList.ListType type, CTLvl cTLvl ) {

        // Any other type leaves the level without a number format.
        if( type == InterpretationList.ListType.ORDERED ) {
            cTLvl.addNewNumFmt().setVal(STNumberFormat.DECIMAL);
            cTLvl.addNewLvlText().setVal("%1.");                                    // 1. 2. 3. etc
            // Numbering starts at 1 at this level.
            cTLvl.addNewStart().setVal(BigInteger.valueOf(1));
        }
        else if( type == InterpretationList.ListType.UNORDERED ) {
            cTLvl.addNewNumFmt().setVal(STNumberFormat.BULLET);
            cTLvl.addNewLvlText().setVal("\u2022");                                 // bullet character
        }
    }// end method



    /**
     * The case of an empty paragraph as the list item ( for example <li></li> ) is handled at the insertListItemContent() level
     */
    default void insertHtmlTextIntoParagraph( List<InterpretationWithStyles> interpList, XWPFParagraph paragraph, EventRenderer eventRenderer ) {

        // insert the runs of text into the paragraph, all at position 0 - we work backwards through the list of InterpretationWithStyles
        for( int i = interpList.size() -1; i >= 0; --i ) {

            // a text item with some styling information from the html interpretation
            var interpWithStyles = interpList.get( i );
            String insertedText = interpWithStyles.getTextString();
            HtmlStyle styleTags = interpWithStyles.getStyleTags();

            // insert a new run of text at position 0
            XWPFRun run = paragraph.insertNewRun(0);  // inserts a new run at position 0
            run.setText( insertedText );

            // this may be just a new line character
            if( insertedText.equals("") ) {
                run.addBreak();
            }
            else {
                // style the RUN with the tags derived from the interpWithStyles using the eventRenderer
                eventRenderer.styleRunFromHtmlTags(run, styleTags);
            }// end if
        }// end for
    }// end insertHtmlTextIntoParagraph
}// end interface
