package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Strategy for creating view fields for a single row of the evidence category UI.
 */
public interface EvidenceCategoryView {
    Node getSelection();
    Node getEvidence();
    Node getSuggestedPoints();
    Node getMaxScoreLabel();
    Node getScoreField();
    Node getNotesField();

    /**
     * Wraps the text so long evidence descriptions grow the row height instead of being truncated.
     */
    default Node makeEvidenceLabel(String evidence) {
        Label label = new Label(evidence);
        label.setWrapText(true);
        return label;
    }

    /**
     * An empty centered pane serves both as a container for fields and as a filler cell for
     * columns a row leaves blank.
     */
    default VBox makeBackgroundPane() {
        VBox pane = new VBox();
        pane.setAlignment(Pos.CENTER);
        return pane;
    }
}
