package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;

import javafx.scene.Node;
import javafx.scene.control.TextArea;

class NoteEditCell extends AbstractNoteCell {
    // This is the display cell that will be replaced by this editable cell.  Has value null if this editable cell
    // is being used as a cell for the add note operation.
    private final EditableNoteDisplayCell displayCell;
    private TextArea note;
    private final AbstractNotesController notesController;

    // The edit in progress for this cell; set to null once the edit has been saved or cancelled.
    EdtEdit<NoteElement> inProgressEdit;

    NoteEditCell(NoteElement elem, int modelIndex, EditableNoteDisplayCell displayCell,
                 AbstractNotesController notesController, EdtEdit<NoteElement> inProgressEdit) {
        super(elem, modelIndex);
        this.notesController = notesController;
        this.displayCell = displayCell;
        this.inProgressEdit = inProgressEdit;
    }

    @Override
    Node makeNote () {
        // noteText is the text of the note at the moment making the to-be-replaced cell uneditable.
        String noteText = elem.note;

        // Cell that allows editing of the note.
        note = new TextArea(noteText);
        note.setWrapText(true);
        // Losing focus is the only trigger for saving or cancelling; there is no explicit save
        // action in this cell.
        note.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue && !newValue) {
                // Focus has been lost.  This listener will replace this cell with the replaceee cell but maybe
                // with updated text depending on whether the note that was being edited has changed in any way.
                // If nothing has changed, then focus has been lost because the user clicked away from the cell without
                // making any changes.  So, restore the old display cell.  If there has been some change or the note
                // has been newly created, then update the note.
                String newText = note.getText();
                // Clearing the text is treated as a cancel, not a deletion, so an existing note
                // keeps its old text.
                if (newText.isEmpty()  ||  newText.equals(noteText)) {
                    cancelEditing();
                } else {
                    // The text area is disabled before saving so it cannot be edited further while
                    // the save is in flight.
                    note.setDisable(true);
                    saveNote(newText);
                }
            }
        });
        return note;
    }

    /**
     * A cell created for adding a note is removed outright; an editing cell is swapped back for
     * the display cell it replaced.
     */
    void cancelEditing() {
        if (displayCell == null) {
            // This edit cell is being used for adding a new cell.
            notesController.removeNoteCell(this);
        } else {
            notesController.replaceNoteCell(this, displayCell);
        }
        if (inProgressEdit != null) {
            inProgressEdit.cancel();
            // Clearing the edit makes a later saveNote call do nothing, so an edit is never both
            // cancelled and committed.
            inProgressEdit = null;
        }
    }

    void saveNote(String noteText) {
        // Clearing inProgressEdit after proceeding ensures a second focus loss cannot submit the
        // same edit twice.
        if (inProgressEdit != null) {  // This is necessary because this method is called inside the focus loss listener above.
            inProgressEdit.proceed(new EdtEdit.Delegate<NoteElement>() {
                @Override
                public NoteElement edit() {
                    NoteElement newElem;
                    if (displayCell != null) {
                        // This edit cell is being used to replace a display cell.
                        newElem = notesController.editNote(elem, noteText);
                    } else {
                        // This edit cell is being used for adding a new note.
                        newElem = notesController.addNote(noteText);
                    }
                    // Inform the model that the note has changed so that the propagation of this change is logged and
                    // the table is immediately updated.
                    notesController.fireNotesChanged(modelIndex);
                    return newElem;
                }

                @Override
                public void update(NoteElement newElement) {
                    // The display cell replacing this one is built from the element that edit
                    // returned, not from the old element.
                    notesController.replaceNoteCell(NoteEditCell.this,
                            new EditableNoteDisplayCell(newElement, modelIndex, notesController));
                }
            });
            inProgressEdit = null;
        }
    }

    /**
     * Valid only after makeNote has created the text area; calling it earlier throws a
     * NullPointerException.
     */
    void focus() {
        note.requestFocus();
    }
}
