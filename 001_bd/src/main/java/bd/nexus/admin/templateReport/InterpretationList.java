package bd.nexus.admin.templateReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Mirrors html list <ul> -
 */
public class InterpretationList implements InterpretationHtmlObject {

    public enum ListType {ORDERED, UNORDERED}

    private final ListType type;

    /**
     * Holds only items added through addListItem. getListContent adds only non-empty ones.
     */
    private final List<ListItem> items;

    InterpretationList( ListType type )  {
        this.type = type;
        items = new ArrayList<>();
    }

    ListType getListType() {
        return type;
    }

    @Override
    public boolean isEmpty() {
        // A list with no items counts as empty and is filtered out of the document content.
        return items.isEmpty();
    }

    /**
     * Dispatch this list element to the visitor
     * @param visitor InterpretationHtmlVisitor
     */
    @Override
    public void accept(InterpretationHtmlVisitor visitor) {
        visitor.visit( this );
    }

    List<ListItem> getListItems() {
        // Returns the live list, not a copy.
        return items;
    }

    void addListItem( ListItem listItem ) {
        items.add( listItem );
    }


    /**
     * Need to store list items, since lists contain only li's
     */
    public static class ListItem {

        /**
         * The styled runs of one LI, in document order. Nested elements are flattened into this
         * list.
         */
        List<InterpretationWithStyles> interpretationWithStylesList; // the containing <li interpretation references the items

        ListItem() {
            interpretationWithStylesList = new ArrayList<>();
        }// end constructor

        void addInterpWithStylesList(List<InterpretationWithStyles> x) {
            interpretationWithStylesList.addAll( x );
        }// end method

        public boolean isEmpty() {
            return interpretationWithStylesList.isEmpty();
        }

        /**
         * The styled text of this list item
         */
        List<InterpretationWithStyles> getInterpretationWithStylesList() {
            return interpretationWithStylesList;
        }

    }// end class
}// end class
