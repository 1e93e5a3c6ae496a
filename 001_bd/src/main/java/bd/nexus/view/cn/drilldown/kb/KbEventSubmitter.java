package bd.nexus.view.cn.drilldown.kb;

import bd.kb.domain.ApprovalStatus;
import bd.kb.domain.EventKind;
import bd.nexus.view.cn.drilldown.table.TracksController;

import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Submitter for KB events that, after a successful submit, refreshes the region track for its
 * event kind once per approval status given. The form data, the readiness flag and the remote
 * request are handled by the KbSubmitter base. This subclass adds only the track refresh step.
 */
public class KbEventSubmitter<D> extends KbSubmitter<D> {
    private final TracksController tracksController;
    private final EventKind eventKind;
    private final ApprovalStatus[] approvalStatuses;

    public KbEventSubmitter(
            KbModelProperties<D, ?> dtoProperties,
            ObservableBooleanValue canSubmitPane,
            Runnable submitRequestToKb,
            TracksController tracksController,
            EventKind eventKind,
            ApprovalStatus... approvalStatuses) {
        super(dtoProperties, canSubmitPane, submitRequestToKb);
        this.tracksController = tracksController;
        this.eventKind = eventKind;
        // Varargs: with no statuses, a successful submit refreshes no track, and a status listed
        // twice refreshes twice.
        this.approvalStatuses = approvalStatuses;
    }

    public void onSubmit(Dialog<ButtonType> dialog) {
        // A new task is created per submit, so each dialog submission runs independently.
        new KbEventSubmitTask(dialog).start();
    }

    class KbEventSubmitTask extends KbSubmitTask {
        public KbEventSubmitTask(Dialog<ButtonType> dialog) {
            super(dialog);
        }

        /**
         * Hook run by the base submit task once the submission succeeds.
         */
        @Override
        void propagateKbChangesOnSuccessfulSubmit() {
            for (ApprovalStatus approvalStatus : approvalStatuses) {
                tracksController.updateKbRegionTrack(eventKind, approvalStatus);
            }
        }
    }
}
