/*
 * A Swing action that sends the call chosen by a subclass to the KB. When triggered, it checks on
 * the calling thread that the call can be submitted for the sample's test type and that review
 * privileges allow it. It then moves to the JavaFX thread to create a constitutional or oncology
 * submit handler. The handler's open and close events report progress under SUBMIT keys, and
 * opening disables this action.
 */
package bd.nexus.view.cn.drilldown.kb;

import bd.dbentities.SampleTestType;
import bd.domainentities.core.Sample;
import bd.kb.RemoteKb;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.SampleDrillDownWindow;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SubmitToConstKbHandler;
import bd.nexus.view.cn.drilldown.SubmitToKbHandler;
import bd.nexus.view.cn.drilldown.SubmitToOncoKbHandler;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.cn.drilldown.table.TracksController;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javafx.application.Platform;

import javax.swing.AbstractAction;

import legacy.bd.cgh.model.OrganismInfo;

/**
 * The action to submit the call returned by {@link #callGetter()} to the KB.
 */
public abstract class SubmitToKbAction extends AbstractAction {
    /**
     * These fields are held only to be passed into a handler when the action fires.
     */
    private Sample sample;
    private SampleTypeModel sampleType;
    private OrganismInfo organism;
    private SampleInfo sampleInfo;
    private KbProgressObserver kbProgressObserver;
    private SampleReviewPrivilegesState samplePermissionStates;
    private HPOAccessor acc;
    private SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler;
    private Window window;
    private RemoteKb remoteKb;
    private TracksController tracksController;

    public SubmitToKbAction(Sample sample, SampleTypeModel sampleType, OrganismInfo organism,
                            SampleInfo sampleInfo, KbProgressObserver kbProgressObserver,
                            SampleReviewPrivilegesState samplePermissionStates, HPOAccessor acc, Window window,
                            SampleDrillDownWindow.SampleLinkHandler sampleLinkHandler, RemoteKb remoteKb,
                            TracksController tracksController) {
        super("Submit to KB");
        this.sample = sample;
        this.sampleType = sampleType;
        this.organism = organism;
        this.sampleInfo = sampleInfo;
        this.kbProgressObserver = kbProgressObserver;
        this.samplePermissionStates = samplePermissionStates;
        this.acc = acc;
        this.sampleLinkHandler = sampleLinkHandler;
        this.window = window;
        this.remoteKb = remoteKb;
        this.tracksController = tracksController;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        SampleTestType testType = sampleType.getTestType();
        CallDetails callDetails = callGetter();

        // If either check fails, the action does nothing and no handler is created.
        if (callDetails.canSubmitCallToKb(testType) && samplePermissionStates.canSubmitKB()) {

            // Swing calls actionPerformed, but the handlers are JavaFX objects, so they are built
            // and run on the JavaFX application thread.
            Platform.runLater(() -> {

                SubmitToKbHandler handler;
                if(testType == SampleTestType.CONSTITUTIONAL) {
                    handler = new SubmitToConstKbHandler(callDetails, organism, sampleInfo,
                                                         sampleType, acc, window,
                                                         sampleLinkHandler, remoteKb, tracksController);
                }
                else if(testType == SampleTestType.ONCOLOGY) {
                    handler = new SubmitToOncoKbHandler(callDetails, organism, sampleInfo,
                                                        sampleType, acc, window,
                                                        sampleLinkHandler, remoteKb, tracksController);
                }
                else {
                    // Only constitutional and oncology tests have handlers. Any other type throws
                    // here, on the JavaFX thread rather than in actionPerformed.
                    throw new IllegalStateException();
                }

                // On open, the action is disabled and the handler is registered with the observer;
                // on close, the end is reported under a new key of the same SUBMIT type.
                handler.setOnOpenHandler(event -> {
                    setEnabled(false);
                    kbProgressObserver.kbProgressStart(new KbProgressObserverKey(KbDialogType.SUBMIT), handler);
                });
                handler.setOnCloseHandler(event -> {
                    kbProgressObserver.kbProgressFinish(new KbProgressObserverKey(KbDialogType.SUBMIT));
                });
                // Both hooks are set before handleSubmit runs, so they are in place for any event
                // it raises.
                handler.handleSubmit();
            });
        }
    }

    /**
     * Supplies the call to submit; it is read once per action, before the checks.
     */
    protected abstract CallDetails callGetter();

    /**
     * Applies the same test as actionPerformed, so callers can check eligibility without firing
     * the action.
     */
    public static boolean allowKbSubmission(CallDetails call, SampleTestType testType, SampleReviewPrivilegesState privs) {
        return call.canSubmitCallToKb(testType) && privs.canSubmitKB();
    }
}
