package bd.uiutil.fxcomponents;

import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class BasicKbFormDelegator {

    private final TextArea interpretationField = new TextArea();

    /**
     * Creates a new panel holding the header label and the interpretation text field.
     */
    public GridPane createInterpretationPanel() {
        int rowIndex = 0;
        GridPane panel = new GridPane();
        panel.getStyleClass().add(basicFormStyleClass());
        // The header takes row 0 across all three columns; subclasses place their button into
        // column 2 of this same row.
        panel.add(createHeaderLabel(), 0, rowIndex++, 3, 1);
        interpretationField.setWrapText(true);
        panel.add(interpretationField, 0, rowIndex, 3, 1);
        // Lets the text area take all spare vertical space when the panel is resized.
        GridPane.setVgrow(interpretationField, Priority.ALWAYS);
        return panel;
    }

    private String basicFormStyleClass() {
        return "wide-basic-form";
    }

    /**
     * Toggles whether the text field for entering the variant interpretation can be edited.
     */
    public void setEditable(boolean editable) {
        interpretationField.setEditable(editable);
    }

    /**
     * Bind the text property of the form to the specified property.
     */
    public void connectProperty(StringProperty textProperty) {
        // Bidirectional, so edits in the field update the given property and changes to the
        // property show in the field.
        interpretationField.textProperty().bindBidirectional(textProperty);
    }

    String getInterpretation() {
        return interpretationField.getText();
    }

    private Label createHeaderLabel() {
        Label label = new Label("Interpretation");
        // The negative bottom inset pulls the text area up closer to the header.
        label.setPadding(new Insets(0, 0, -8, 0));
        return label;
    }
}
