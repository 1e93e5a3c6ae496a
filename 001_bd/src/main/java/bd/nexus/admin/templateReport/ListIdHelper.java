package bd.nexus.admin.templateReport;

/**
 *  Helps manage the list ids demanded by the doc.createNumbering() API
 */
public class ListIdHelper {

    /**
     * Stays 0 until the first increment.
     */
    private int listId = 0;

    void incrementId() {
        listId += 1;
    }

    int getListNumId() {
        return listId;
    }

}// end class
