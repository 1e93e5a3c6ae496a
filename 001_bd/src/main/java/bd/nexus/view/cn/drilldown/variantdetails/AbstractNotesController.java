/*
 * Manages a vertical list of note cells for one call type and keeps the shared Notes collection in
 * step with it. Subclasses decide how a note is built, how changes are committed, how a table row
 * is refreshed and whether modification is allowed at all. Adding, deleting and editing a note
 * change Notes and then call commitNote. tryEdit, tryAdd and tryDelete each first try to start an
 * EdtEdit on the stage semaphore and change nothing when it cannot start. setView must be called
 * before any cell method, because those methods dereference view.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.EdtEdit;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.lockedit.StageSemaphore;

import java.util.Optional;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

public abstract class AbstractNotesController {
    /**
     * Taken from the review controller at construction; tryEdit, tryAdd and tryDelete all gate
     * their work on it.
     */
    private final StageSemaphore inMemoryLock;
    protected SampleCallModel model;
    protected PersistenceManager persistenceManager;
    private final Notes notes;


    protected SampleReviewPrivilegesState lockEditPrivs;


    /**
     * Stays null until setView is called.
     */
    protected VBox view;

    protected CallDetails.CallType callType;

    private Button plusButton;  // May be null if no plus button is present
    private Button expandButton; // May be null if no expand button is present

    AbstractNotesController(CallDetails.CallType callType, Notes notes, SampleCallModel model,
                            PersistenceManager persistenceManager,
                            SampleReviewPrivilegesState lockEditPrivs, SampleReviewController sampleReviewController) {
        this.model = model;
        this.persistenceManager = persistenceManager;
        this.lockEditPrivs = lockEditPrivs;
        this.notes = notes;
        this.callType = callType;
        this.inMemoryLock = sampleReviewController.getStageSemaphore();
    }

    // Adds a new note and commits the notes
    NoteElement addNote(String overRide) {
        NoteElement newNote = createNoteElement(overRide);
        notes.add(newNote);
        commitNote();
        return newNote;
    }

    // Removes a note and commits the notes
    void deleteNote(NoteElement oldNote) {
        notes.remove(oldNote);
        commitNote();
    }

    /**
     * The removal is not committed on its own; the single commitNote inside addNote saves both the
     * removal and the new note built from newMessage.
     */
    NoteElement editNote(NoteElement oldNote, String newMessage) {
        notes.remove(oldNote);
        return addNote(newMessage);
    }

    void setPlusButton(Button plusButton) {
        this.plusButton = plusButton;
    }

    void setExpandButton(Button expandButton) {
        this.expandButton = expandButton;
    }

    abstract NoteElement createNoteElement(String overrideString);

    abstract void commitNote();

    abstract void updateTable(int row);

    abstract boolean getCanModify();


    boolean canDelete(NoteElement note) {
     return   canModify(note);
    }

    public void setView(VBox view) {
        this.view = view;
    }

    /**
     * If oldCell is not in the view, indexOf gives -1 and the view is left unchanged.
     */
    void replaceNoteCell(AbstractNoteCell oldCell, AbstractNoteCell newCell) {
        int place = view.getChildren().indexOf(oldCell);
        if (place != -1) {
            view.getChildren().set(place, newCell);
        }
    }


    /**
     * Inserting at index 0 puts a new note's edit cell above all existing cells.
     */
    private void addNoteCell(NoteEditCell newCell) {
        view.getChildren().add(0, newCell);
    }


    void removeNoteCell(AbstractNoteCell newCell) {
        view.getChildren().remove(newCell);
    }


    public void fireNotesChanged(int row) {

        updateTable(row);
    }

    /**
     * Disables the edit button of every EditableNoteDisplayCell in the view, plus the expand and
     * plus buttons when they are set; enableEditableCells reverses this.
     */
    void disableOtherEditableCells() {
        for (Node n : view.getChildren()) {
            if (n instanceof EditableNoteDisplayCell) {
                EditableNoteDisplayCell dc = (EditableNoteDisplayCell) n;
                dc.disableEditButton();
            }
        }
        if (expandButton != null) expandButton.setDisable(true);
        if (plusButton != null) plusButton.setDisable(true);
    }

    void enableEditableCells() {
        for (Node n : view.getChildren()) {
            if (n instanceof EditableNoteDisplayCell) {
                EditableNoteDisplayCell dc = (EditableNoteDisplayCell) n;
                dc.enableEdits();
            }
        }
        if (expandButton != null) expandButton.setDisable(false);
        if (plusButton != null) plusButton.setDisable(false);
    }

    protected boolean isEditable() {
        return lockEditPrivs.isLockedForEditByMe();
    }

    /**
     * All three checks must pass, and they run in order, so when the lock is not held by this
     * user, neither getCanModify nor the author check is evaluated.
     */
    boolean canModify(NoteElement note) {


        return isEditable() && getCanModify() && authoredByCurrentUser(note);
    }

    boolean authoredByCurrentUser(NoteElement note) {
        return note.authorIsCurrentUser();
    }


    // Replaces the display cell with an edit cell if the edit lock can be taken
    Optional<NoteEditCell> tryEdit(EditableNoteDisplayCell cell) {
        Optional<EdtEdit<NoteElement>> determination = EdtEdit.tryStart(inMemoryLock);

        if (determination.isPresent()) {
            EdtEdit<NoteElement> editOperation = determination.get();
            NoteEditCell noteEditCell = cell.createEditCell(editOperation);
            replaceNoteCell(cell, noteEditCell);
            return Optional.of(noteEditCell);
        } else {
            return Optional.empty();
        }
    }

    // Inserts a new edit cell at the top if the edit lock can be taken
    Optional<NoteEditCell> tryAdd(Function<EdtEdit<NoteElement>, NoteEditCell> creator) {
        Optional<EdtEdit<NoteElement>> determination = EdtEdit.tryStart(inMemoryLock);

        if (determination.isPresent()) {
            EdtEdit<NoteElement> editOperation = determination.get();
            NoteEditCell noteEditCell = creator.apply(editOperation);
            addNoteCell(noteEditCell);
            return Optional.of(noteEditCell);
        } else {
            return Optional.empty();
        }
    }

    // it is important that the cell display that we make is updated at the end
    void tryDelete(final NoteElement elem, final int row, final NoteDisplayCell displayCell) {
        EdtEdit.<Void>tryStart(inMemoryLock).ifPresent(edtEdit -> edtEdit.proceed(new EdtEdit.Delegate<Void>() {

            @Override
            public Void edit() {
                deleteNote(elem);
                fireNotesChanged(row);
                return null;
            }

            @Override
            public void update(Void o) {

                removeNoteCell(displayCell);

            }
        }));
    }
}
