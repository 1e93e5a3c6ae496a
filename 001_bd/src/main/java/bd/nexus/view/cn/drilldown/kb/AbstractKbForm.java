/*
 * Base of every KB form: build() runs the initComponents chain and returns the filled GridPane.
 * The editable property is shared with whoever created the form. The listener added in
 * initComponents sends each change to setEditable. That method sets the property again, and the
 * loop ends because setting an equal value fires no further change.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.nexus.NexusMainFrame;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

abstract class AbstractKbForm {
	GridPane pane = new GridPane();
	BooleanProperty editableProperty;

	AbstractKbForm(BooleanProperty editableProperty) {
		this.editableProperty = editableProperty;
	}

	GridPane build() {
		initComponents();
		return pane;
	}

	ObservableBooleanValue canSubmit() {
		// Unless a subclass overrides this, submission is always allowed.
		return new SimpleBooleanProperty(true);
	}

	void initComponents() {
		ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> setEditable(newValue);
		editableProperty.addListener(listener);
	}

	void setEditable(boolean editable) {
		editableProperty.set(editable);
	}

	static void addAppIcon(ObservableList<Image> icons) {
		if (NexusMainFrame.ICON != null) {
			icons.add(new Image(NexusMainFrame.ICON.toString()));
		}
	}

	static void showErrorDialog(String msg) {
		// A NONE alert has no buttons, so OK is added explicitly. Making OK non-default keeps the
		// Enter key from closing the dialog.
		Alert alert = new Alert(Alert.AlertType.NONE);

		final Stage dialog = (Stage) alert.getDialogPane().getScene().getWindow();
		addAppIcon(dialog.getIcons());

		alert.getButtonTypes().add(ButtonType.OK);
		Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
		okButton.setDefaultButton(false);

		alert.setTitle("Error");
		alert.setContentText(msg);

		alert.showAndWait();
	}
}
