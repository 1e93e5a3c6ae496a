/*
 * Callbacks a notes pane relies on to swap or remove note cells, add, edit or delete notes, report
 * a row's note change, and ask whether a given note may be edited or deleted.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;

public interface NotesPaneEventHandler {
    void replaceNoteCell(AbstractNoteCell oldNoteCell, AbstractNoteCell newNoteCell);
    void removeNoteCell(AbstractNoteCell noteCell);
    NoteElement noteAdded(String noteElem);
    void noteDeleted(NoteElement noteElem);
    NoteElement noteEdited(NoteElement oldNote, String newNote);
    void fireNotesChanged(CallDetails callDetails, int modelIndex);
    boolean canEdit(NoteElement elem);
    boolean canDelete (NoteElement elem);
}
