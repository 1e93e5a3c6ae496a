/*
 * Concrete notes controller that fills in what the shared base class leaves open: how a note
 * element is built from text, which persisted notes set is committed for the current call type,
 * how the table learns that a row's notes changed, and whether the current review privileges allow
 * note edits.
 */
package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CN_NOTES$;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.SNP_NOTES$;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;

class NotesController extends AbstractNotesController {
    NotesController(CallDetails.CallType callType, Notes notes, SampleCallModel model,
                    PersistenceManager persistenceManager, SampleReviewPrivilegesState lockEditPrivs,
                    SampleReviewController sampleReviewController) {
        super(callType, notes, model, persistenceManager, lockEditPrivs, sampleReviewController);
    }

    @Override
    NoteElement createNoteElement(String noteText) {
        return NoteElement.createNoteElement(noteText);
    }

    @Override
    void commitNote() {
        // Only the CN and SNP call types commit anything, each its own notes set with an empty
        // second set; any other call type makes this a no-op.
        if (callType == CallDetails.CallType.CN) {
            persistenceManager.commit(Collections.singleton(CN_NOTES$.MODULE$), Collections.emptySet());
        } else if (callType == CallDetails.CallType.SNP) {
            persistenceManager.commit(Collections.singleton(SNP_NOTES$.MODULE$), Collections.emptySet());
        }
    }

    @Override
    void updateTable(int modelIndex) {
        // The notes column index is looked up by name on each call and passed with the row index
        // in the change event.
        model.notesChanged(modelIndex, model.findColumn(ColumnIdentifier.NOTES.getName()));
    }

    @Override
    boolean getCanModify() {
        return lockEditPrivs.canEditNotes();
    }
}
