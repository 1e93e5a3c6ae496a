package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.nexus.acmg.EvidenceCategoryConfig;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * View for a header row of the evidence category UI. The row label is displayed in bold to differentiate it from the
 * evidence category labels; the remaining columns are empty panes.
 */
public class HeaderEvidenceCategoryView implements EvidenceCategoryView {

    /**
     * A header row has only a bold row label and evidence text; every editable column gets an
     * empty pane so the grid keeps its shape.
     */
    private EvidenceCategoryConfig evidenceCategoryConfig;

    HeaderEvidenceCategoryView(EvidenceCategoryConfig evidenceCategoryConfig) {
        this.evidenceCategoryConfig = evidenceCategoryConfig;
    }

    private Label makeBoldLabel(String text) {
        Label label = new Label(text);
        label.setAlignment(Pos.CENTER);
        label.getStyleClass().add("bold-text");
        return label;
    }

    @Override
    public Node getSelection() {
        return makeBoldLabel(evidenceCategoryConfig.getRowLabel());
    }

    @Override
    public Node getEvidence() {
        return makeEvidenceLabel(evidenceCategoryConfig.getEvidence());
    }

    @Override
    public Node getSuggestedPoints() {
        return makeBackgroundPane();
    }

    @Override
    public Node getMaxScoreLabel() {
        return makeBackgroundPane();
    }

    @Override
    public Node getScoreField() {
        return makeBackgroundPane();
    }

    @Override
    public Node getNotesField() {
        return makeBackgroundPane();
    }
}
