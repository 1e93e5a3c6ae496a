package bd.nexus.view.cn.drilldown.variantdetails;

import bd.nexus.view.cn.drilldown.CN_VARIANT_INTERPRETAION$;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.PersistenceManager;
import bd.nexus.view.cn.drilldown.SNP_VARIANT_INTERPRETAION$;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewController;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;

import java.util.Collections;

import javafx.scene.Node;

/**
 * Specialization of {@link AbstractNotesController} that overrides methods specific to Variant Interpretation.
 * This includes the way the controller will commit a user-provided note and how to mark a variant interpretation as
 * modified in the model and corresponding table.
 */
class VariantInterpretationController extends AbstractNotesController {
    /**
     * Construct a new Variant Intepretation controller.
     *
     * @param callType             the call type associated with this controller
     * @param notes                the UI VBox containing the notes
     * @param model                the sample call model
     * @param persistenceManager   the persistence manager used to persist note data
     * @param lockEditPrivs        the call permissions for this controller
     * @param sampleReviewController the sample review controller
     */
    VariantInterpretationController(final CallDetails.CallType callType, final Notes notes,
                                    final SampleCallModel model,
                                    final PersistenceManager persistenceManager, final SampleReviewPrivilegesState lockEditPrivs,
                                    final SampleReviewController sampleReviewController) {
        super(callType, notes, model, persistenceManager, lockEditPrivs, sampleReviewController);
    }

    /**
     * Create a new VariantInterpretation note element.
     *
     * @param newText the note attached to the new element.
     * @return the newly created element.
     */
    @Override
    NoteElement createNoteElement(final String newText) {
        return NoteElement.createVariantInterpretationElement(newText);
    }


    /**
     * Commit the variant interpretation note to the persistence manager.
     */
    @Override
    void commitNote() {
        // Only CN and SNP notes are committed here; other call types write nothing to the
        // persistence manager.
        if (callType == CallDetails.CallType.CN) {
            // Only the interpretation data for this call type is committed, and the second set is
            // passed empty.
            persistenceManager.commit(Collections.singleton(CN_VARIANT_INTERPRETAION$.MODULE$),
                    Collections.emptySet());
        } else if (callType == CallDetails.CallType.SNP) {
            persistenceManager.commit(Collections.singleton(SNP_VARIANT_INTERPRETAION$.MODULE$),
                    Collections.emptySet());
        }
    }

    /**
     * Notify the table that the variant interpretation note for this row has changed.
     *
     * @param modelIndex the row corresponding to the variant interpretation changes.
     */
    @Override
    void updateTable(final int modelIndex) {
        // The column is found by name so the table repaints only the interpretation cell of that
        // row.
        model.variantInterpretationChanged(modelIndex,
                model.findColumn(ColumnIdentifier.VARIANT_INTERPRETATION.getName()));
    }

    /**
     * @return true if and only if the current call permissions allow editing variant interpretations.
     */
    @Override
    boolean getCanModify() {
        return lockEditPrivs.canEditVariantInterpretations();
    }

    /**
     * An open edit cell among the view children means an interpretation is currently being edited.
     */
    boolean isInterpretationBeingEdited() {
        for (final Node n : view.getChildren()) {
            if (n instanceof VariantInterpretationEditCell) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every open edit cell saves if changed; otherwise it cancels editing, which turns editable
     * cells back on.
     */
    void closeCells() {
        for (final Node node : view.getChildren()) {
            if (node instanceof VariantInterpretationEditCell) {
                final VariantInterpretationEditCell interpretationEditCell = (VariantInterpretationEditCell) node;
                interpretationEditCell.saveIfNeeded();
            }
        }
    }
}
