/*
 * Drives submission of a selected call to a knowledge base. For copy-number calls, handleSubmit
 * first counts existing KB entries whose regions closely resemble the call's region and asks the
 * user to confirm if there are any; other call types open the submission dialog directly.
 * Subclasses pick the KB by supplying the overlap search and the dialog. The open and close
 * handlers are read only when a dialog is created, so they must be set before that. getDialog
 * returns null until the first dialog is shown.
 */
package bd.nexus.view.cn.drilldown;

import bd.dnacomputation.score.EventSimilarity;
import bd.kb.RemoteKb;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.table.TracksController;
import bd.uiutil.JavaFxWorker;

import java.awt.Window;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;

import javax.swing.JOptionPane;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.Pair;

public abstract class SubmitToKbHandler implements KbDialogManipulator {

    /**
     * Minimum region score for an existing entry to count as an overlap. The same value is quoted
     * in the warning text shown to the user.
     */
    private static final double SIMILARITY_THRESHOLD = 0.25;

    CallDetails callDetails;
    OrganismInfo organism;
    SampleInfo sampleInfo;
    SampleTypeModel sampleType;
    HPOAccessor acc;
    Window window;
    SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    EventHandler<DialogEvent> closeHandler;
    EventHandler<DialogEvent> openHandler;
    RemoteKb remoteKb;
    TracksController tracksController;
    /**
     * Replaced each time showSubmissionPane runs; exposed through getDialog.
     */
    private JFXSubmitDialog dialog;

    public SubmitToKbHandler(
            CallDetails callDetails,
            OrganismInfo organism,
            SampleInfo sampleInfo,
            SampleTypeModel sampleType,
            HPOAccessor acc,
            Window window,
            SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler,
            RemoteKb remoteKb,
            TracksController tracksController
    ) {
        this.callDetails = callDetails;
        this.organism = organism;
        this.sampleInfo = sampleInfo;
        this.sampleType = sampleType;
        this.acc = acc;
        this.window = window;
        this.sampleLinkHandler = sampleLinkHandler;
        this.remoteKb = remoteKb;
        this.tracksController = tracksController;
    }

    public void handleSubmit(){
        // Only CN calls go through the overlap check; other types, such as SEQVAR, skip it.
        if (callDetails.callType == CallDetails.CallType.CN) {
            showSubmissionPaneWithOverlapCheck();
        } else {
            showSubmissionPane();
        }
    }

    public void setOnOpenHandler(EventHandler<DialogEvent> openHandler) {
        this.openHandler = openHandler;
    }

    public void setOnCloseHandler(EventHandler<DialogEvent> closeHandler) {
        this.closeHandler = closeHandler;
    }

    private void showSubmissionPaneWithOverlapCheck() {
        // build computes the number of similar entries, and use receives that count to decide
        // whether to prompt.
        new JavaFxWorker<Integer>() {
            @Override
            protected Integer build() {
                String build = organism.build();
                String chromName = callDetails.region.chromName();
                // Start and end are cast to int because the KB search takes int positions.
                int start = (int) callDetails.region.start();
                int end = (int) callDetails.region.end();

                int numOverlaps = 0;
                for (Pair<Integer, Integer> i : getOverlapRegions(build, chromName, start, end)) {
                    // Each returned interval is rebuilt as a region on the call's chromosome and
                    // scored against the call's own region. For example, with the 0.25 threshold,
                    // an entry scoring 0.3 is counted and one scoring 0.2 is not.
                    if (EventSimilarity.regionScore(new ChromosomeRegion(organism, callDetails.region.chromosome(), i.first, i.second), callDetails.region) >= SIMILARITY_THRESHOLD) {
                        numOverlaps++;
                    }
                }

                return numOverlaps;
            }

            @Override
            protected void use(Integer numOverlaps) {
                boolean shouldSubmit = true;
                // With no similar entries the dialog opens without asking.
                if (numOverlaps > 0) {
                    shouldSubmit = userApprovedToContinue(numOverlaps);
                }

                if (shouldSubmit) {
                    // Platform.runLater puts dialog creation and display on the JavaFX application
                    // thread.
                    Platform.runLater(SubmitToKbHandler.this::showSubmissionPane);
                }
            }

            private boolean userApprovedToContinue(int numOverlaps) {
                // Picks singular or plural wording; for example, 3 gives "exist 3 approved
                // entries".
                String overlapText = numOverlaps == 1 ? "exists 1 approved entry" : "exist "+numOverlaps+" approved entries";
                String message = "There already " + overlapText + " with similarity score of " + SIMILARITY_THRESHOLD +
                    " or higher in this region.\n" +
                    "You can see these in the KB CNV track. Are you sure you want to proceed?";
                String title = "Found overlapping entries";
                Object[] options = { "Proceed", "Cancel"};
                int result = JOptionPane.showOptionDialog(
                    window,
                    message,
                    title,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[1]
                );

                // Only index 0, Proceed, continues. Cancel (1), the default option, and closing
                // the prompt (CLOSED_OPTION, -1) both return false.
                return result == 0;
            }
        }.start();
    }

    /**
     * Returns start/end pairs of existing KB entries overlapping the region; only the CN overlap
     * check calls it.
     */
    abstract List<Pair<Integer, Integer>> getOverlapRegions(String build, String chromName, int start, int end);

    /**
     * Must build a fresh dialog for the current call, since it is called on every
     * showSubmissionPane.
     */
    abstract JFXSubmitDialog createSubmitDialog();

    void showSubmissionPane() {
        // The handlers are attached before show(), so a handler set after this point does not
        // reach this dialog.
        dialog = createSubmitDialog();
        dialog.setOnShown(openHandler);
        dialog.setOnCloseRequest(closeHandler);
        dialog.show();
    }

    @Override
    public Dialog<?> getDialog() {
        return dialog;
    }

}
