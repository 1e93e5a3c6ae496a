package bd.nexus.view.cn.drilldown.parentalanalysis;

import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.preftree.ColumnPreference;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.cn.preftree.PreferencesWindow;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.uiutil.AsyncCalculation;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;

import org.jetbrains.annotations.NotNull;

/**
 * all user interaction that goes with parental analysis: parent of origin
 * background calculation, tracking progress on the calculation, parental
 * verification dialogs and other popups, fetching parent of origin from the
 * calculator wrapper and updating the UI.
 */
public class ParentOfOriginUserInteraction implements AsyncCalculation {
    private final Component defaultPopupParent;
    private final PrefTree prefTree;
    private final PreferencesWindow prefWindow;
    private AsyncStatus calculationStatus;
    private final ColumnPreference parentOfOriginColumnPreference; // required, should be "present" during the run
    /**
     * listeners for parent of origin refreshes
     */
    private final List<Listener> updateListeners = new ArrayList<>();
    private ParentOfOriginCalculatorWrapper calculatorWrapper;
    private VerificationFailedPrefsListener columnListener;
    private final PrefTree.PreferencesListener minimumSimilarityListener;
    private ParentOfOriginWorker worker;
    private Double inputSimilarityScore;
    private SampleCallData sampleCallData;
    private ParentOfOriginProbeColors[] probeColors;

    public ParentOfOriginUserInteraction(
            Component defaultPopupParent,
            PrefTree prefTree,
            PreferencesWindow prefWindow
    ) {
        this.defaultPopupParent = defaultPopupParent;
        this.prefTree = prefTree;
        this.prefWindow = prefWindow;
        calculationStatus = AsyncStatus.PENDING;
        minimumSimilarityListener = this::startParentOfOriginCalculation;
        calculatorWrapper = null; // this is initialized in finishProbes
        worker = null; // this is initialized in finishProbes
        sampleCallData = null; // this is initialized in finishProbes
        probeColors = null; // this is initialized in finishProbes
        // Construction fails with IllegalStateException when the preferences hold no parent of
        // origin column, so later code can use the column preference without a null check.
        parentOfOriginColumnPreference = findParentOfOriginColumnPreference(prefTree).orElseThrow(IllegalStateException::new);
    }

    /**
     * Should be called when the probes have finished loading, before the call
     * view is populated. This keeps references to things and starts parent of
     * origin calculation.
     */
    public void finishProbes(
            @NotNull final VerifyParentsResult parentalVerification,
            @NotNull final ParentOfOriginCalculatorWrapper poCalculator,
            @NotNull final SampleCallData sampleCallData,
            @NotNull final ParentOfOriginProbeColors[] probeColors
    ) {
        calculatorWrapper = poCalculator;
        this.probeColors = probeColors;
        this.sampleCallData = sampleCallData;
        startParentOfOriginCalculation();
        // The listener is registered after the first run has started, so every preference change
        // after this point goes through the worker-null check.
        prefTree.addPreviousCasesQueryPreferencesListener(minimumSimilarityListener);

        // show dialogs for any parental verifications warnings on targets with the parent of origin column visible
        List<PopupDialogRunnable> popups = new ArrayList<>();
        popups.addAll(dialogsForParentalVerification(parentalVerification));
        popups.addAll(getBafVerificationPopup(poCalculator.getBafVerificationResult()));
        if (!popups.isEmpty()) {
            columnListener = new VerificationFailedPrefsListener(popups);
            // Running the listener once by hand shows the popups right away if the column is
            // already visible, because prevColumnShowing starts as false.
            columnListener.preferencesChanged(); // manually execute the first time to potentially show popups
            prefTree.addTablePreferencesListener(columnListener);
        }
    }

    /* parent of origin calculation  */

    private void startParentOfOriginCalculation() {
        // A non-null worker means a run is already going, so a preference change during a run does
        // not start a second worker; finishParentOfOriginCalculation notices the changed score
        // instead.
        if (worker == null) {
            fireUpdateStart();
            resetParentOfOriginWorker();
        }
    }

    void finishParentOfOriginCalculation() {
        // The score the worker ran with is compared with the current preference; if they differ, a
        // new run starts and listeners are not told the update ended until a run with the current
        // score finishes.
        if (!inputSimilarityScore.equals(getMinimumSimilarityScore())) {
            // poll again
            resetParentOfOriginWorker();
        } else {
            fireUpdateEnded();
        }
    }

    /**
     * run when the parent of origin calculation fails: restart
     * the calculation if the minimum similarity score has changed meanwhile,
     * else end the update as failed
     */
    void calculationFailed() {
        // On failure with an unchanged score, listeners are told the update ended and worker is
        // cleared, so a later preference change starts a new calculation.
        if (!inputSimilarityScore.equals(getMinimumSimilarityScore())) {
            // poll again
            resetParentOfOriginWorker();
        } else {
            fireUpdateEnded();
            calculationStatus = AsyncStatus.FAILED;
        }
    }

    private void resetParentOfOriginWorker() {
        // The score is recorded before the worker starts so that the finish and fail handlers can
        // compare it with the preference value at that time.
        inputSimilarityScore = getMinimumSimilarityScore();
        worker = new ParentOfOriginWorker(
                this,
                calculatorWrapper,
                sampleCallData,
                inputSimilarityScore
        );
        worker.start();
    }

    /**
     * finds the preference of the parent of origin column, if there is one
     */
    private static Optional<ColumnPreference> findParentOfOriginColumnPreference(PrefTree prefs) {
        ColumnPreference parentOfOriginColumnPreference = null;

        final String parentOfOriginColumnName = ColumnIdentifier.PARENT_OF_ORIGIN.getName();
        for (ColumnPreference columnPreference : prefs.getColumnPreferences()) {
            if (parentOfOriginColumnName.equals(
                    columnPreference.getColumnName())) {
                parentOfOriginColumnPreference = columnPreference;
                break;
            }
        }

        return Optional.ofNullable(parentOfOriginColumnPreference);
    }

    /**
     * listens for updates to the preferences tree, shows the preview popups if
     * the parents column was enabled. the popups are only shown when
     * the parents column goes from hidden to shown.
     */
    private class VerificationFailedPrefsListener implements PrefTree.PreferencesListener {
        List<PopupDialogRunnable> popups;
        boolean prevColumnShowing;

        private VerificationFailedPrefsListener(List<PopupDialogRunnable> popups) {
            this.popups = popups;
            this.prevColumnShowing = false;
        }

        /**
         * check the column's status and show the popups if the column is now
         * visible and wasn't visible before
         */
        @Override
        public void preferencesChanged() {
            boolean nowColumnShowing = parentOfOriginColumnPreference.isShowing();
            // Popups appear only on a hidden-to-shown change, so they appear again each time the
            // column is hidden and then shown.
            if (!prevColumnShowing && nowColumnShowing) {
                showPopupsLater();
            }
            prevColumnShowing = nowColumnShowing;
        }

        /**
         * show any necessary popups in the event dispatch thread
         */
        void showPopupsLater() {
            // The dialogs are modal, so they are queued on the event dispatch thread rather than
            // opened inside the preference callback.
            SwingUtilities.invokeLater(() -> {
                for (PopupDialogRunnable popupDialog : popups) {
                    popupDialog.run();
                }
            });
        }
    }

    /**
     * takes a parental verification result and makes a runnable for showing a
     * popup if the result should be warned about.
     *
     * @param result the parents verification result to turn into a popup
     * @return the list of popups
     */
    private List<PopupDialogRunnable> dialogsForParentalVerification(VerifyParentsResult result) {
        if (result.shouldShowWarning()) {
            String message = result.getDetailsAsHtml();
            return Collections.singletonList(new PopupDialogRunnable(message));
        } else {
            return Collections.emptyList();
        }
    }

    /* call data  */

    /**
     * delegate to {@link ParentOfOriginCalculatorWrapper#resetParentOfOrigin(CallDetails.CallType, Integer,
     * ChromosomeRegion)}
     */
    public void resetParentOfOrigin(
            CallDetails.CallType callType,
            Integer callValue,
            ChromosomeRegion callRegion
    ) {
        calculatorWrapper.resetParentOfOrigin(
                callType,
                callValue,
                callRegion
        );
    }

    private List<PopupDialogRunnable> getBafVerificationPopup(
            LinkedBafResult result
    ) {
        final List<PopupDialogRunnable> popupDialogToShowAtEnd;
        if (!result.isVerified()) {
            popupDialogToShowAtEnd = Collections.singletonList(
                    new PopupDialogRunnable(
                            LinkedBafVerification.POPUP_MESSAGE
                    )
            );
        } else {
            popupDialogToShowAtEnd = Collections.emptyList();
        }
        return popupDialogToShowAtEnd;
    }

    /* ui update  */

    /**
     * populate the parent-of-origin information
     *
     * @param cn     the current CN details
     * @param snp    the current SNV details
     * @param seqvar the current seqvar details
     */
    public void populateParentOfOrigin(List<CallDetails> cn, List<CallDetails> snp, List<CallDetails> seqvar) {
        double minimumSimilarityScore = getMinimumSimilarityScore();
        // This runs the calculation in the calling thread, unlike the background worker.
        Map<CallDetails, ParentOfOriginResult<?>> poCalc = calculatorWrapper.calculateParentOfOrigin(
                cn,
                snp,
                seqvar,
                minimumSimilarityScore
        );
        poCalc.forEach(this::applyResult);
    }

    void applyResult(CallDetails det, ParentOfOriginResult<?> poResult) {
        det.setParentOfOrigin(poResult.getPo());
        int chromIndex = det.region.chromosome();
        // probeColors is indexed by chromosome number, so it must have an entry for each
        // chromosome index a call can have.
        applyProbeColoring(chromIndex, poResult.getProbeInfos());
    }

    private void applyProbeColoring(int chromIndex, List<ProbeInfo> probeInfos) {
        probeColors[chromIndex].setProbeColors(probeInfos);
    }

    private Double getMinimumSimilarityScore() {
        // Defaults to 0 when the filter is missing, disabled or has no value, so every score
        // passes.
        Double minimumSimilarityScore = 0.;
        DoubleFilterValue filterValue =
                prefTree.getSimilarityScorePrefFilterValue();
        if (filterValue != null && filterValue.isEnabled()) {
            Double value = filterValue.getValue();
            if (value != null) {
                minimumSimilarityScore = value;
            }
        }
        return minimumSimilarityScore;
    }

    public BayesianParentOfOrigin calculateUpdParentOfOrigin(ValuedRegion<Integer> call) {
        ParentOfOriginResult<BayesianParentOfOrigin> updResult = calculatorWrapper.calculateUpdParentOfOrigin(call);
        applyProbeColoring(call.chromosome(), updResult.getProbeInfos());
        return updResult.getPo();
    }

    /**
     * Make sure subscribers know that we're about to update.
     */
    public void fireUpdateStart() {
        calculationStatus = AsyncStatus.PENDING;
        for (Listener l : updateListeners) {
            l.updateStarted();
        }
    }

    /**
     * Make sure subscribers know that we're ending an update
     */
    public void fireUpdateEnded() {
        // Clearing worker here allows the next preference change to start a new calculation.
        calculationStatus = AsyncStatus.SUCCEEDED;
        for (Listener l : updateListeners) {
            l.updateEnded();
        }
        worker = null;
    }

    public void addParentOfOriginUpdateListener(Listener l) {
        updateListeners.add(l);
    }

    @Override
    public AsyncStatus getCalculationStatus() {
        return calculationStatus;
    }

    public interface Listener {
        void updateStarted();

        void updateEnded();
    }

    private class PopupDialogRunnable implements Runnable {
        private final String message;

        PopupDialogRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            JOptionPane.showMessageDialog(
                    prefWindow.parentComponentForPopup(defaultPopupParent),
                    message
            );
        }
    }
}
