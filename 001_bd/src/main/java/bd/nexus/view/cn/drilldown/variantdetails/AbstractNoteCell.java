/*
 * Base for a displayed note: the constructor stores the note element and model index, then stacks
 * a header of user id and formatted timestamp above the node returned by makeNote. makeNote runs
 * from this constructor, before any subclass constructor body. It can therefore rely on elem and
 * modelIndex but not on fields the subclass assigns itself.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.AbstractNoteEd;
import bd.nexus.view.cn.drilldown.NoteElement;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

abstract class AbstractNoteCell extends VBox {
    NoteElement elem;
    int modelIndex;

    AbstractNoteCell(NoteElement elem, int modelIndex) {
        // Must be assigned before makeCell, which reads elem through makeHeader.
        this.elem = elem;
        this.modelIndex = modelIndex;

        getStyleClass().add("note-cell");
        makeCell();
    }

    private void makeCell() {
        FlowPane noteHeader = makeHeader();
        Node note = makeNote();
        getChildren().addAll(noteHeader, note);
    }

    private FlowPane makeHeader() {
        FlowPane noteHeader = new FlowPane();

        Label user = new Label(elem.userId);
        user.getStyleClass().add("user-label");

        // Formatting is delegated to AbstractNoteEd so the timestamp appears the same way as
        // elsewhere.
        Label timestamp = new Label(AbstractNoteEd.formatTimestamp(elem.timestamp));
        timestamp.getStyleClass().add("time-label");

        noteHeader.getChildren().addAll(user, timestamp);
        return noteHeader;
    }

    abstract Node makeNote();
}
