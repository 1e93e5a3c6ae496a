/*
 * Wires a knowledge-base submit action into a dialog. The submit button's enabled state combines a
 * non-empty DTO label with a caller-supplied pane condition. Pressing the button starts a task
 * that runs the supplied submit runnable. On success the dialog closes. On failure, a declined
 * submission is reported in an OK dialog, and any other error is rethrown after the dialog's
 * window is moved back.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.io.UserInputException;
import bd.uiutil.fxcomponents.DialogUtil;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;
import javafx.stage.Window;

import legacy.bd.util.CompletionException;

public class KbSubmitter<D> {

    private final KbModelProperties<D, ?> dtoProperties;
    private final ObservableBooleanValue canSubmitPane;
    private final Runnable submitRequestToKb;

    public KbSubmitter(KbModelProperties<D, ?> dtoProperties,
                       ObservableBooleanValue canSubmitPane,
                       Runnable submitRequestToKb) {
        this.dtoProperties = dtoProperties;
        this.canSubmitPane = canSubmitPane;
        this.submitRequestToKb = submitRequestToKb;
    }

    /**
     * A new binding is made on each call. It is true only while the label is non-empty and
     * canSubmitPane is true.
     */
    public ObservableBooleanValue canSubmitProperty() {
        BooleanBinding labelNotEmpty = dtoProperties.getLabelProperty().isNotEmpty();
        return Bindings.and(labelNotEmpty, canSubmitPane);
    }

    public void onSubmit(Dialog<ButtonType> dialog) {
        new KbSubmitTask(dialog).start();
    }

    class KbSubmitTask extends BdFxTask<Void> {

        private final Dialog<ButtonType> dialog;

        public KbSubmitTask(Dialog<ButtonType> dialog) {
            this.dialog = dialog;
        }

        @Override
        public Void call() {
            submitRequestToKb.run();
            return null;
        }

        @Override
        protected void succeeded() {
            propagateKbChangesOnSuccessfulSubmit();
            dialog.close();
        }

        void propagateKbChangesOnSuccessfulSubmit() {
            // no-op
        }

        @Override
        protected void failed() {
            handleFailure(getException(), dialog);
        }
    }

    /**
     * Rethrowing inside the try lets the catch clauses sort the failure by type. A
     * RuntimeException passes through unchanged, while anything else is wrapped, so a checked
     * exception always reaches the generic branch.
     */
    static void handleFailure(Throwable throwable, Dialog<ButtonType> dialog) {
        try {
            throw (throwable instanceof RuntimeException) ?
                    (RuntimeException) throwable :
                    new RuntimeException(throwable);
        } catch (CompletionException | UserInputException e) {
            DialogUtil.showOkDialog("KB Submission Declined", e.getMessage());
        } catch (Exception e) {
            // The dialog stays open. If its window is a Stage, that stage is only moved behind
            // other windows before the error propagates.
            Window window = dialog.getDialogPane().getScene().getWindow();
            if (window instanceof Stage) {
                ((Stage)window).toBack();
            }
            throw e; // Rethrow, unchecked
        }
    }
}
