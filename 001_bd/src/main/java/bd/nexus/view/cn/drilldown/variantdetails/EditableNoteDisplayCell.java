/*
 * Adds Edit and Delete buttons under a note display cell and routes both to the shared notes
 * controller. Edit asks the controller for an edit cell and focuses it; Delete passes the note,
 * the row and this cell to tryDelete. enableEdits sets each button from the controller's canModify
 * and canDelete answers for this note.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;

import java.util.Optional;

import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;

/** Display cell that contains both the Edit and Delete buttons for the selected note. */
class EditableNoteDisplayCell extends NoteDisplayCell {
	private Button editButton;
	private Button deleteButton;
	private final AbstractNotesController notesController;

	EditableNoteDisplayCell(NoteElement elem, int modelIndex, AbstractNotesController notesController) {
		super(elem, modelIndex);
		this.notesController = notesController;
		// The footer is added in the constructor, so both buttons exist once the cell is built.
		addFooter();
	}

	private void addFooter() {
		FlowPane noteFooter = new FlowPane();
		editButton = new Button("Edit");
		deleteButton = new Button("Delete");

		editButton.getStyleClass().add("notes-button");
		deleteButton.getStyleClass().add("notes-button");

		noteFooter.getChildren().addAll(editButton, deleteButton);

		editButton.setOnAction(event -> editAction());

		deleteButton.setOnAction(event -> {
			notesController.tryDelete(elem, modelIndex, this);
		});
		getChildren().add(noteFooter);
	}

	void editAction() {
		final Optional<NoteEditCell> optEditCell = notesController.tryEdit(this);
		// Nothing is focused when the controller declines the edit and returns an empty Optional.
		optEditCell.ifPresent(NoteEditCell::focus);
	}

	void disableEditButton() {
		editButton.setDisable(true);
	}

	public void enableEdits() {
		// Each button is disabled when the controller does not allow that action on this note.
		if (deleteButton != null) {
			deleteButton.setDisable(!notesController.canDelete(elem));
		}

		if (editButton != null) {
			editButton.setDisable(!notesController.canModify(elem));
		}
	}

	NoteEditCell createEditCell(EdtEdit<NoteElement> inProgressEdit) {
		return new NoteEditCell(elem, modelIndex, this, notesController, inProgressEdit);
	}
}
