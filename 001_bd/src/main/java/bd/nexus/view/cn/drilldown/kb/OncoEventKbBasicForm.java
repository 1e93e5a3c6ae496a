/*
 * Base class for oncology basic KB forms. It replaces the generic classification row with a
 * "Clinical Impact" label, a combo box of the clinical-impact options and a popup button, and it
 * leaves the event-region nodes to subclasses.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.view.cn.drilldown.KbEventTypeConstants;
import bd.uiutil.fxcomponents.BasicKbFormDelegator;

import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

abstract class OncoEventKbBasicForm extends AbstractEventKbBasicForm {

    private static final String CLASSIFICATION_TITLE = "Clinical Impact";

    /**
     * The combo box gets its own observable copy of the options list, so changes to its items
     * leave the shared constant untouched.
     */
    private final ComboBox<String> classificationComboBox =
            new ComboBox<>(FXCollections.observableArrayList(KbEventTypeConstants.CLINICAL_IMPACT_OPTIONS));

    @Override
    ComboBox<String> getClassificationComboBox() {
        return classificationComboBox;
    }

    OncoEventKbBasicForm(BooleanProperty editableProperty,
                         BasicKbFormDelegator basicKbFormDelegator) {
        super(editableProperty, basicKbFormDelegator);
    }

    @Override
    Node[] makeClassificationRowNodes() {
        Label label = new Label(CLASSIFICATION_TITLE);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the label's minimum width
        // equals its preferred width and its text is not cut off.
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        Button popupButton = makeClinicalImpactPopupButton();
        return new Node[]{label, new HBox(3, classificationComboBox, popupButton)};
    }
}
