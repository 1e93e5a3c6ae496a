package bd.nexus.admin.templateReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Models the <p> in Html.
 * Paragraphs cannot contain sub-lists, and cannot be nested.
 */
public class InterpretationParagraph implements InterpretationHtmlObject {

    /**
     * Runs in document order, already flattened from any nested inline elements.
     */
    private final List<InterpretationWithStyles> interpretationWithStylesList; // the containing <p interpretation references the items

    InterpretationParagraph() {
        interpretationWithStylesList = new ArrayList<>();
    }// end constructor

    public void addInterpsWithStyle( List<InterpretationWithStyles> interpsWithStyles ) {
        // Appends in order, so calls must follow document order.
        interpretationWithStylesList.addAll( interpsWithStyles );
    }

    @Override
    public boolean isEmpty() {
        // A paragraph without runs is dropped by getDocumentContent.
        return this.interpretationWithStylesList.isEmpty();
    }

    /**
     * @param visitor InterpretationHtmlVisitor
     */
    @Override
    public void accept(InterpretationHtmlVisitor visitor) {
        visitor.visit( this );
    }


    // --------------------- The Html Wrapper Interface ------------------

    /**
     * A list of interpretation items each with some styling data.
     * @return List<InterpretationWithStyles> the containing <p></p> references the items
     */
    List<InterpretationWithStyles> getInterpretationWithStylesList() {
        // Returns the live list, not a copy.
        return interpretationWithStylesList;
    }


}// end class
