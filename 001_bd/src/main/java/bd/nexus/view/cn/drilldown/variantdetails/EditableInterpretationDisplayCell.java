/*
 * Note display cell for interpretations: it renders the note in a web view, and when editing
 * starts it builds an interpretation edit cell and asks the controller to disable the other
 * editable cells.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;
import bd.uiutil.fxcomponents.WebViewNote;

import javafx.scene.Node;

/** Display cell that contains both the Edit and Delete buttons for the selected interpretation. */
class EditableInterpretationDisplayCell extends EditableNoteDisplayCell {
	private final AbstractNotesController notesController;

	EditableInterpretationDisplayCell(NoteElement elem, int modelIndex, AbstractNotesController notesController) {
		super(elem, modelIndex, notesController);
		this.notesController = notesController;
	}

	@Override
	NoteEditCell createEditCell(EdtEdit<NoteElement> inProgressEdit) {
		return new VariantInterpretationEditCell(elem, modelIndex, this, notesController, inProgressEdit);
	}

	@Override
	void editAction() {
		super.editAction();
		// Other editable cells are disabled after the parent's edit attempt, whether or not that
		// attempt produced an edit cell.
		notesController.disableOtherEditableCells();
	}

	@Override
	Node makeNote() {
		return new WebViewNote(elem.note).getWebView();
	}
}
