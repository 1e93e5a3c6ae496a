/*
 * Renders one editable evidence-category row: a checkbox carrying the row label, read-only labels
 * for evidence, suggested points and maximum score, and a score field and a notes area, each
 * wrapped in a centred VBox. The three editable controls are single long-lived fields, so the
 * controller can bind to them through the package-level getters. The label getters build new nodes
 * on every call. An auto-fill flag, wired in the constructor, adds or removes the acmg-auto-fill
 * style class on all three controls whenever it changes.
 */
package bd.nexus.view.cn.drilldown.variantdetails.acmg;

import bd.nexus.acmg.EvidenceCategoryConfig;
import bd.uiutil.fxcomponents.DoubleTextFormatter;

import java.text.NumberFormat;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * UI for a single evidence category row in the ACMG popup. This class exposes view properties that are connected to
 * {@link EvidenceCategoryModel} properties so user UI events can alter the underlying data.
 */
class EditableEvidenceCategoryView implements EvidenceCategoryView {

    //
    // UI properties
    //
    private final EvidenceCategoryConfig evidenceCategoryConfig;

    /**
     * The checkbox's state at the moment getScoreField or getNotesField runs decides whether those
     * controls start out disabled.
     */
    private final CheckBox selectedCheckBox = new CheckBox();

    private final TextField scoreTextField = new TextField();

    private final TextArea notesTextArea = new TextArea();

    /**
     * Indicates if the selectedCheckBox, scoreTextField, and notesTextArea are using values that are auto filled.
     */
    private final SimpleBooleanProperty isAutoFillProperty = new SimpleBooleanProperty();

    EditableEvidenceCategoryView(EvidenceCategoryConfig evidenceCategoryConfig) {
        this.evidenceCategoryConfig = evidenceCategoryConfig;
        // This must run in the constructor so that the colouring follows the flag before any
        // binding sets it.
        connectAutoFillColoring();
    }

    //
    // Getters
    //
    @Override
    public CheckBox getSelection() {
        // This configures and returns the same checkbox instance on every call rather than a new
        // node.
        selectedCheckBox.setText(evidenceCategoryConfig.getRowLabel());
        selectedCheckBox.getStyleClass().add("bold-text");
        selectedCheckBox.setAlignment(Pos.CENTER);
        return selectedCheckBox;
    }

    /**
     * This exposes the checkbox state so that it can be bound in both directions to the model's
     * selection.
     */
    BooleanProperty getSelectedProperty() {
        return selectedCheckBox.selectedProperty();
    }

    @Override
    public Node getEvidence() {
        return makeEvidenceLabel(evidenceCategoryConfig.getEvidence());
    }

    @Override
    public Label getSuggestedPoints() {
        Label label = new Label(evidenceCategoryConfig.getSuggestedPoints());
        label.setAlignment(Pos.CENTER);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setWrapText(true);
        return label;
    }

    @Override
    public Label getMaxScoreLabel() {
        // The default-locale NumberFormat is used, so a maximum of 8.0 shows as "8".
        Label label = new Label(NumberFormat.getInstance().format(evidenceCategoryConfig.getMaxScore()));
        label.setAlignment(Pos.CENTER);
        return label;
    }

    @Override
    public VBox getScoreField() {
        // A new formatter is installed on each call and replaces any formatter set before it.
        scoreTextField.setTextFormatter(new DoubleTextFormatter());
        // This sets the enabled state once, from the current checkbox value; it does not follow
        // later toggles on its own.
        scoreTextField.setDisable(!selectedCheckBox.isSelected());
        scoreTextField.setAlignment(Pos.CENTER);

        VBox pane = makeBackgroundPane();
        pane.getChildren().add(scoreTextField);
        return pane;
    }

    @Override
    public VBox getNotesField() {
        notesTextArea.setWrapText(true);
        notesTextArea.setDisable(!selectedCheckBox.isSelected());
        // The tiny preferred height combined with Vgrow ALWAYS lets the area fill whatever height
        // its VBox gets, without forcing the row to be taller.
        notesTextArea.setPrefHeight(10);
        VBox.setVgrow(notesTextArea, Priority.ALWAYS);

        VBox pane = makeBackgroundPane();
        pane.getChildren().add(notesTextArea);
        return pane;
    }

    TextField getScoreTextField() {
        return scoreTextField;
    }

    TextArea getNotesTextArea() {
        return notesTextArea;
    }

    /**
     * This is bound in both directions to the model's auto-fill flag, so changes from either side
     * recolour the row.
     */
    BooleanProperty isAutoFillProperty() {
        return isAutoFillProperty;
    }

    //
    // Private methods
    //
    private void connectAutoFillColoring() {
        // update auto-fill coloring
        isAutoFillProperty.addListener((observable, wasAutoFill, isAutoFill) -> setAutoFillColoring(isAutoFill, selectedCheckBox));
        // Each control gets its own listener, so all three switch style together on every change.
        isAutoFillProperty.addListener((observable, wasAutoFill, isAutoFill) -> setAutoFillColoring(isAutoFill, scoreTextField));
        isAutoFillProperty.addListener((observable, wasAutoFill, isAutoFill) -> setAutoFillColoring(isAutoFill, notesTextArea));

        // Change listeners fire only on later changes, so the current flag value is applied here
        // once by hand.
        setAutoFillColoring(isAutoFillProperty.get(), selectedCheckBox);
        setAutoFillColoring(isAutoFillProperty.get(), scoreTextField);
        setAutoFillColoring(isAutoFillProperty.get(), notesTextArea);
    }

    private void setAutoFillColoring(boolean isAutoFill, Node node) {
        // Removing first means that repeated calls with true leave only one copy of the class.
        node.getStyleClass().remove("acmg-auto-fill");
        if (isAutoFill) {
            node.getStyleClass().add("acmg-auto-fill");
        }
    }
}
