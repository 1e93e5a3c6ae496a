/*
 * Keeps the lock, unlock, start-editing, stop-editing and export-table actions for one sample
 * enabled or disabled according to the review privileges in lockEditPrivs and to flags set by
 * background work. Listeners for probe loading, BAM coverage, match data, parent-of-origin
 * analysis and persistence change a flag and then call updateActions, which recomputes every
 * enabled state from the current privileges and flags. setPrefs and setExportTableAction must be
 * called before createActions, because createActions ends in updateActions, which reads both
 * fields. No listener may fire before createActions, since updateActions dereferences the actions
 * it builds. Start and stop editing hand the server stage between each other through
 * stageSemaphore, and open KB dialogs are tracked in a synchronized map grouped by dialog type.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.SampleInfoPreload;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.admin.vardetail.VariantDetailsRegionSelectionData;
import bd.nexus.hpo.HPOAccessor;
import bd.nexus.view.cn.drilldown.ExportTableAction;
import bd.nexus.view.cn.drilldown.KbDialogManipulator;
import bd.nexus.view.cn.drilldown.KbDialogType;
import bd.nexus.view.cn.drilldown.MatchingSampleCountDataManager;
import bd.nexus.view.cn.drilldown.SampleInfo;
import bd.nexus.view.cn.drilldown.SampleUnstagePreconvertedData;
import bd.nexus.view.cn.drilldown.UpdAnalysisAction;
import bd.nexus.view.cn.drilldown.callmodel.CallDataController;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallData;
import bd.nexus.view.cn.drilldown.coordination.FilterController;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserver;
import bd.nexus.view.cn.drilldown.kb.KbProgressObserverKey;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOriginUserInteraction;
import bd.nexus.view.cn.drilldown.parentalanalysis.UpdAnalysis;
import bd.nexus.view.cn.drilldown.sidepanel.GenePanelsSidePanel;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelController;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.GenePanelsView;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelBamCoverageResult;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelDisplayElement;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelOverlapProvider;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.ViewablePanelsModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;
import bd.nexus.view.preferences.PrefStorageIdentifier;
import bd.nexus.view.preferences.PrefStorageScope;
import bd.uiutil.I18nNavigationBarLabels;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.Action;

import legacy.bd.util.CompletionException;
import legacy.bd.util.Fun;

import scala.Tuple3;

// State machine controller handling all actions pertaining to locking, unlocking and editing
// of a sample, and keeping their enabled state up to date.
public class SampleReviewController
        implements GenePanelsView, KbProgressObserver, WorkerStartAndDoneListener {
    private final String userName;
    private final String sampleName;
    private Sample sample;
    private Project project;
    private PrefTree prefs;
    private GenePanelController panelController;
    private SampleTypeModel sampleTypeModel;
    // contains lock and edit flags
    private SampleReviewPrivilegesState lockEditPrivs;
    private Action lockSampleAction;
    private Action unlockSampleAction;
    private Action startEditingAction;
    private Action stopEditingAction;
    private ExportTableAction exportTableAction;
    private UpdAnalysisAction updAnalysisAction;
    private Action reloadSampleAction; // reloads the sample
    // used for setting action buttons enabled/disabled state
    private SampleReviewPrivilegeChangeListener sampleReviewPrivilegeChangeListener;
    /**
     * Set only by onFinishProbes and never reset; until then bamCoverageReady is false, so export
     * and lock both stay disabled.
     */
    private boolean probesLoaded;
    /**
     * True while a coverage computation is expected or running; it only blocks readiness when
     * sampleHasBam is true.
     */
    private boolean waitingForBamCoverage;
    private boolean sampleHasBam;
    /**
     * Set by parentOfOriginListener between updateStarted and updateEnded; while true,
     * readyForExportTable is false.
     */
    private boolean waitingParentOfOrigin;
    private boolean waitingMatchData;
    /**
     * Handed to callers through getPersistLock; this class never locks it itself.
     */
    private final ReentrantLock persistLock;
    /**
     * The constructor acquires the stage, start editing releases it after staging succeeds, and
     * stop editing acquires it again before saving, so a stop-editing server operation waits for a
     * preceding successful start.
     */
    private final StageSemaphore stageSemaphore;
    // NOTE: sets only waitingMatchData.
    private final MatchingSampleCountDataManager.MatchDataUpdateListener matchDataListener =
            new MatchingSampleCountDataManager.MatchDataUpdateListener() {
                @Override
                public void updateStarted() {
                    // While match counts are being recomputed, export and lock are both disabled,
                    // because lock also requires readyForExportTable.
                    waitingMatchData = true;
                    updateActions();
                }

                @Override
                public void updateEnded() {
                    waitingMatchData = false;
                    updateActions();
                }

                @Override
                public void dataUpdated(String chrname) {
                    // Nothing interesting for us
                }
            };
    /**
     * Same pattern as matchDataListener: readyForExportTable is false between updateStarted and
     * updateEnded, which also blocks locking.
     */
    private final ParentOfOriginUserInteraction.Listener parentOfOriginListener =
            new ParentOfOriginUserInteraction.Listener() {
                @Override
                public void updateStarted() {
                    waitingParentOfOrigin = true;
                    updateActions();
                }

                @Override
                public void updateEnded() {
                    waitingParentOfOrigin = false;
                    updateActions();
                }
            };

    /**
     * One handler per key: a second start with an equal key replaces the earlier handler, and a
     * finish removes the key whichever handler it held.
     */
    private final Map<KbProgressObserverKey, KbDialogManipulator> kbInProgress =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Groups dialog types into an edit side and a review side; these sets drive the in-progress
     * queries and the manipulator getters below.
     */
    private static final EnumSet<KbDialogType> EDIT_TYPES =
            EnumSet.of(KbDialogType.SUBMIT, KbDialogType.EDIT);
    private static final EnumSet<KbDialogType> REVIEW_TYPES =
            EnumSet.of(KbDialogType.VIEW, KbDialogType.REVIEW, KbDialogType.DELETE);


    /**
     * Single slot: setKbSubmissionStateChangeListener replaces any earlier listener. It must be
     * set before the first SUBMIT progress event, because kbProgressStart and kbProgressFinish
     * call it without a null check.
     */
    private Runnable kbSubmissionStateChangeListener;


    /**
     * Leaves every action null; createActions builds them. sampleHasBam starts false until
     * setSampleHasBam is called.
     */
    public SampleReviewController(
            String userName,
            SampleTypeModel sampleTypeModel,
            Sample s,
            Project p,
            SampleReviewPrivilegesState privs,
            Action reloadAction) {
        project = p;
        this.sample = s;
        this.sampleTypeModel = sampleTypeModel;
        this.userName = userName;
        sampleName = s.name();
        reloadSampleAction = reloadAction;
        lockEditPrivs = privs;
        probesLoaded = false;
        waitingForBamCoverage = false;
        waitingParentOfOrigin = false;
        waitingMatchData = false;

        persistLock = new ReentrantLock();
        stageSemaphore = new StageSemaphore();
        // Taking the stage here means stop editing cannot get past its acquireStage until start
        // editing has staged the sample and released it.
        stageSemaphore.acquireStage();
    }



    /**
     * Requires createActions first, since updAnalysisAction is only built there.
     */
    public void setUpdAnalysis(
            UpdAnalysis updAnalysis,
            SampleCallData callData,
            ParentOfOriginUserInteraction poui,
            boolean updDone) {
        updAnalysisAction.setUpdAnalysis(updAnalysis, callData, poui);
        updAnalysisAction.setUpdDone(updDone);
    }

    public String getUserName() {
        return userName;
    }

    public String getSampleName() {
        return sampleName;
    }

    public SampleTypeModel getSampleTypeModel() {
        return sampleTypeModel;
    }

    public Action getLockSampleAction() {
        return lockSampleAction;
    }

    public Action getUnlockSampleAction() {
        return unlockSampleAction;
    }

    public Action getStartEditingAction() {
        return startEditingAction;
    }

    public Action getStopEditingAction() {
        return stopEditingAction;
    }

    public UpdAnalysisAction getUpdAnalysisAction() {
        return updAnalysisAction;
    }

    /**
     * Builds the four lock/edit actions and the UPD action, registers the persistence listener,
     * then computes the initial enabled states. The lock action captures the prefs field at this
     * moment, so setPrefs must already have run.
     */
    public void createActions(
            SampleInfo sampleInfo,
            HPOAccessor hpoAccessor,
            Component parentComp,
            Supplier<SampleUnstagePreconvertedData> precomputeUnstage,
            Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStageSample,
            FilterController filterController,
            GenePanelsSidePanel panelSidePanel,
            GenePanelController panelController,
            VariantDetailsRegionSelectionData variantDetailsRegions,
            CallDataController callDataController) {
        startEditingAction = createStartEditAction(sampleInfo, parentComp);
        stopEditingAction =
                createStopEditAction(sampleInfo, precomputeUnstage, saveAndUnStageSample, parentComp);
        unlockSampleAction = createUnlockAction(sampleInfo, parentComp);
        lockSampleAction =
                createLockAction(
                        sampleInfo,
                        hpoAccessor,
                        filterController,
                        panelSidePanel,
                        panelController,
                        variantDetailsRegions,
                        parentComp);
        updAnalysisAction = new UpdAnalysisAction(callDataController, this);

        // Registered only after the actions exist, because its callback calls updateActions, which
        // dereferences them.
        assignPersistListener();
        updateActions();
    }

    public SampleReviewPrivilegesState getLockEditPrivs() {
        return lockEditPrivs;
    }



    /**
     * Turns off only the four lock/edit actions; export and UPD keep their state, and the next
     * updateActions call enables whatever the current state allows again.
     */
    void disableActions() {
        startEditingAction.setEnabled(false);
        stopEditingAction.setEnabled(false);
        lockSampleAction.setEnabled(false);
        unlockSampleAction.setEnabled(false);
    }

    /**
     * Reads state and writes only enabled flags and the lock tooltip, so repeated calls with
     * unchanged state give the same result.
     */
    public void updateActions() {
        startEditingAction.setEnabled(checkStartEditAction());
        stopEditingAction.setEnabled(checkStopEditAction());
        updateLockAction(lockSampleAction);
        unlockSampleAction.setEnabled(checkUnlockAction());

        exportTableAction.setEnabled(readyForExportTable());
    }

    // HELPERS FOR LOCK/EDIT CHECKING **********************************************
    private boolean checkStartEditAction() {
        // Example: locked=false, canEdit=true, lockedForEditByMe=false enables start editing; once
        // its commit sets lockedForEditByMe to true, the next refresh turns it off.
        return !lockEditPrivs.isLocked()
                && lockEditPrivs.canEdit()
                && !lockEditPrivs.isLockedForEditByMe();
    }

    private boolean checkStopEditAction() {
        // Needs an unlocked sample and no running persistence, plus either the user's own edit
        // lock or a lack of edit rights. Example: locked=false, canEdit=false, persisting=false
        // enables the action even though the user is not editing; actionPerformed then returns at
        // once.
        return !lockEditPrivs.isLocked()
                && (!lockEditPrivs.canEdit() || lockEditPrivs.isLockedForEditByMe())
                && !lockEditPrivs.isPersisting();
    }

    public void setPrefs(final PrefTree prefs) {
        this.prefs = prefs;
    }

    public void setSampleHasBam(boolean sampleHasBam) {
        this.sampleHasBam = sampleHasBam;
    }

    public void setGenePanelController(GenePanelController panelController) {
        this.panelController = panelController;
    }

    public void setExportTableAction(ExportTableAction exportTableAction) {
        this.exportTableAction = exportTableAction;
    }

    private boolean bamCoverageReady() {
        // Ready once probes are loaded and, for a sample with a BAM, no coverage is pending.
        // Example: probesLoaded=true and sampleHasBam=false return true even while
        // waitingForBamCoverage is true.
        if (probesLoaded) {
            if (sampleHasBam) {
                if (waitingForBamCoverage) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean readyForExportTable() {
        // Also gates locking, through updateLockAction.
        return bamCoverageReady() && !waitingMatchData && !waitingParentOfOrigin;
    }

    private void updateLockAction(Action lockAction) {
        PrefStorageIdentifier prefId = prefs.getCurrentStorageIdentifier();
        boolean isEditing = lockEditPrivs.isLockedForEditByMe();
        boolean sampleViewSelected = prefId.getScope() == PrefStorageScope.PER_SAMPLE;
        // Every preference category is checked, so unsaved changes in any one of them block
        // locking.
        boolean sampleIsDirty = prefs.isAnyDirty(EnumSet.allOf(PrefSerializeCategory.class));

        // The tooltip names only the first blocking reason, in the order editing, non-sample
        // scope, unsaved preferences. Other blockers, such as missing lock rights, an existing
        // lock or pending coverage, leave the plain action name as the tooltip while the action is
        // disabled.
        if (isEditing) {
            lockSampleAction.putValue("ShortDescription", "Cannot lock sample. Sample cannot be in edit mode.");
        } else if (!sampleViewSelected) {
            lockSampleAction.putValue("ShortDescription","Cannot lock sample. Sample View must be selected.");
        } else if (sampleIsDirty) {
            lockSampleAction.putValue("ShortDescription", "Cannot lock sample. All preferences must be saved.");
        } else {
            lockSampleAction.putValue("ShortDescription", SampleLockAction.NAME);
        }

        lockAction.setEnabled(
                lockEditPrivs.canLockSample()
                        && !lockEditPrivs.isLocked()
                        && !isEditing
                        && sampleViewSelected
                        && !sampleIsDirty
                        && readyForExportTable());
    }

    private boolean checkUnlockAction() {
        // Offered only for a locked sample the user is not editing; the unlock action's commit
        // clears the lock flag, which turns it off at the next refresh.
        return lockEditPrivs.isLocked() && !lockEditPrivs.isLockedForEditByMe();
    }

    // Updates all actions whenever persistence starts or ends, so that stop editing is
    // disabled while lockEditPrivs.isPersisting().
    private void assignPersistListener() {
        sampleReviewPrivilegeChangeListener =
                new SampleReviewPrivilegeChangeListener() {
                    @Override
                    public void samplePrivilegeChanged(SampleReviewPrivilegeEvent event) {
                        // LOCK, EDIT and VER_NUM events do not trigger a refresh from this
                        // listener.
                        if (event.getType() == SampleReviewPrivilegeEvent.ChangeType.PERSIST) {
                            updateActions();
                        }
                    }
                };
        lockEditPrivs.addWeakListener(sampleReviewPrivilegeChangeListener);
    }


    /**
     * The anonymous action splits the work: doServerOp checks the version and stages the sample on
     * the server, and commitToReviewState applies the result to lockEditPrivs and the sample info
     * panel.
     */
    private AbstractLockEditAction createStartEditAction(
            SampleInfo sampleInfo, Component parentComp) {
        return new AbstractLockEditAction(
                I18nNavigationBarLabels.translate(
                        "Start editing"), this, sample, reloadSampleAction, parentComp) {
            // Read once when the action is built, so the staging identity is fixed for the
            // action's lifetime; this field shadows the controller's userName.
            final String userName = NexusUser.user().name();
            final String hostName = NexusUser.hostName();

            @Override
            protected AbstractLockEditAction.LockEditActionResult doServerOp(Sample sample) {
                // Compares against the version recorded in lockEditPrivs and passes the reload
                // prompt text for the mismatch case.
                AbstractLockEditAction.LockEditActionResult workingResult =
                        performPreOpVersionCheck(
                                sample,
                                lockEditPrivs.getVersionNumber(),
                                "Sample has been updated and must be reloaded to allow editing.\nDo you want to reload?");

                // Pre-op check failed. Return early.
                if (workingResult.type == AbstractLockEditAction.LockEditResultType.VERSION_MISMATCH) {
                    return workingResult;
                }

                try {
                    // The stage is released only after stageSample returns normally, so a failed
                    // staging never lets stop editing proceed.
                    project.stageSample(sample, userName, hostName);
                    stageSemaphore.releaseStage();
                    workingResult.postVersion = getCurrentVersion(sample, true);
                    workingResult.type = AbstractLockEditAction.LockEditResultType.SUCCESS;
                    workingResult.sampleInfoPreload =
                            SampleInfoPreload.load(sample); // Load for sampleinfo panel
                    return workingResult;
                } catch (CompletionException ce) {
                    // A CompletionException from staging is reported as another editor holding the
                    // stage; the holder's user and host are read back for the message, and the
                    // stage stays held.
                    Tuple3<Boolean, String, String> stageInfo = project.isSampleStaged(sample);
                    workingResult.msg =
                            "Sample is already being editing by "
                                    + stageInfo._2()
                                    + "@"
                                    + stageInfo._3();
                    workingResult.type = AbstractLockEditAction.LockEditResultType.CONFLICTING_EDITOR;
                    return workingResult;
                }
            }

            @Override
            protected void commitToReviewState(AbstractLockEditAction.LockEditActionResult result) {
                // Marks the user as editor; at the next updateActions this disables start editing,
                // lock and unlock and enables stop editing.
                lockEditPrivs.updateEditLockByMe(true);
                sampleInfo.update(result.sampleInfoPreload);
            }
        };
    }

    /**
     * Stop editing has no version check and no conflict result: doServerOp waits for the stage and
     * then saves and unstages, so any exception from saveAndUnStageSample propagates out of it.
     */
    private AbstractLockEditAction createStopEditAction(
            SampleInfo sampleInfo,
            Supplier<SampleUnstagePreconvertedData> precomputeUnstage,
            Fun<SampleUnstagePreconvertedData, Integer> saveAndUnStageSample,
            Component parentComp) {
        return new AbstractLockEditAction(
                "Stop editing", this, sample, reloadSampleAction, parentComp) {
            // NOTE
            // This transfer data is set in actionPerformed().
            private volatile SampleUnstagePreconvertedData transferData;

            @Override
            protected AbstractLockEditAction.LockEditActionResult doServerOp(Sample sample) {
                // wait for the stage, then run the save and unstage function
                stageSemaphore.acquireStage();

                AbstractLockEditAction.LockEditActionResult workingResult =
                        new AbstractLockEditAction.LockEditActionResult();
                // The Integer returned by saveAndUnStageSample becomes the post-operation version.
                workingResult.postVersion = saveAndUnStageSample.eval(transferData);
                workingResult.type = AbstractLockEditAction.LockEditResultType.SUCCESS;
                // Reload sample info for update in gui
                workingResult.sampleInfoPreload = SampleInfoPreload.load(sample);
                return workingResult;
            }



            @Override
            protected void commitToReviewState(AbstractLockEditAction.LockEditActionResult result) {
                // Sample info is loaded in doServerOp method already
                sampleInfo.update(result.sampleInfoPreload);
            }

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Returns before touching state when the user is not editing, so the stage is
                // never awaited without a prior start.
                if (!lockEditPrivs.isLockedForEditByMe()) return;

                // update lockEditPrivs
                lockEditPrivs.updateEditLockByMe(false);

                // Retrieve transfer data in the event thread.
                transferData = precomputeUnstage.get();

                super.actionPerformed(actionEvent);
            }
        };
    }

    /**
     * Locking is delegated to SampleLockAction, which receives the privileges state, preferences,
     * and the panel, filter and region selections.
     */
    private AbstractLockEditAction createLockAction(
            SampleInfo sampleInfo,
            HPOAccessor hpoAccessor,
            FilterController filterController,
            GenePanelsSidePanel panelSidePanel,
            GenePanelController panelController,
            VariantDetailsRegionSelectionData variantDetailsRegions,
            Component parentComp) {
        return new SampleLockAction(
                this,
                lockEditPrivs,
                panelSidePanel,
                filterController.getBuiltinFilter(),
                panelController,
                sample,
                parentComp,
                project,
                sampleInfo,
                sampleTypeModel,
                hpoAccessor,
                prefs,
                variantDetailsRegions,
                reloadSampleAction);
    }

    /**
     * Unlock also has no version check: any failure from unlockSample propagates out of
     * doServerOp.
     */
    private AbstractLockEditAction createUnlockAction(
            SampleInfo sampleInfo, Component parentComp) {
        return new AbstractLockEditAction(
                "Unlock sample", this, sample, reloadSampleAction, parentComp) {

            @Override
            protected AbstractLockEditAction.LockEditActionResult doServerOp(final Sample sample) {
                final AbstractLockEditAction.LockEditActionResult workingResult =
                        new AbstractLockEditAction.LockEditActionResult();

                // The name given to unlockSample comes from getAdminOverriddenUserForLock rather
                // than from the userName field.
                final String name =
                        NexusUser.user()
                                .getAdminOverriddenUserForLock(false, sample);
                project.unlockSample(sample, name);

                workingResult.type = AbstractLockEditAction.LockEditResultType.SUCCESS;
                workingResult.postVersion = getCurrentVersion(sample, true);
                workingResult.sampleInfoPreload = SampleInfoPreload.load(sample);

                return workingResult;
            }

            @Override
            protected void commitToReviewState(AbstractLockEditAction.LockEditActionResult result) {
                // Clearing the lock flag disables unlock and lets lock be enabled again, subject
                // to its other conditions, at the next updateActions.
                lockEditPrivs.updateLocked(false);
                sampleInfo.update(result.sampleInfoPreload);
            }
        };
    }

    // LISTENERS ***************************************************//
    public void onFinishProbes() {
        probesLoaded = true;
        updateActions();
    }


    // rough workflow for bam coverage
    // waiting on acceptInitialModel if panel computes coverage and no results exist yet
    // on selectedPanelChanged and selectedPanelContentChanged waiting if panel computes coverage
    // waiting when coverage calculations start, cleared when results are ready
    @Override
    public void acceptInitialModel(ViewablePanelsModel modelView) {
        // Waits only if the panel computes coverage and no results exist yet. Example:
        // computesCoverage=true with results already present gives waitingForBamCoverage=false, so
        // export is not blocked.
        Map<PanelDisplayElement, ? extends PanelBamCoverageResult> coverageResults =
                panelController.getBamCoverageResults();
        boolean computesCoverage = panelController.panelComputesBamCoverage(modelView);
        waitingForBamCoverage = computesCoverage && coverageResults == null;
        updateActions();
    }

    @Override
    public void selectedPanelChanged(ViewablePanelsModel modelView) {
        // A panel change that computes coverage starts waiting even before
        // onStartOfCoverageCalulations fires; a panel that computes none clears the wait.
        waitingForBamCoverage = panelController.panelComputesBamCoverage(modelView);
        updateActions();
    }

    @Override
    public void selectedPanelContentChanged(ViewablePanelsModel modelView) {
        waitingForBamCoverage = panelController.panelComputesBamCoverage(modelView);
        updateActions();
    }

    @Override
    public void bamCoverageResultsReady(
            Map<PanelDisplayElement, ? extends PanelBamCoverageResult> results) {
        // The results themselves are not inspected; their arrival alone ends the wait.
        waitingForBamCoverage = false;
        updateActions();
    }

    @Override
    public void onStartOfCoverageCalulations(String path) {
        waitingForBamCoverage = true;
        updateActions();
    }

    /**
     * Filter evaluation does not affect any action state.
     */
    @Override
    public void preFilterEvaluatorFinished(PanelOverlapProvider provider) {}

    @Override
    public void postFilterEvaluationFinished(PanelOverlapProvider provider) {}

    /**
     * Delegates directly without checking readyForExportTable.
     */
    public void writeTable(File target) throws IOException {
        exportTableAction.writeTable(target);
    }

    public MatchingSampleCountDataManager.MatchDataUpdateListener getMatchDataListener() {
        return matchDataListener;
    }

    public ParentOfOriginUserInteraction.Listener getParentOfOriginListener() {
        return parentOfOriginListener;
    }

    public boolean isKbSubmissionInProgress() {
        // Counts SUBMIT only; isEditKbTransactionInProgress also counts EDIT dialogs.
        return kbInProgress.keySet().stream().anyMatch(k -> k.type == KbDialogType.SUBMIT);
    }

    public boolean isEditKbTransactionInProgress() {
        return kbInProgress.keySet().stream().anyMatch(k -> EDIT_TYPES.contains(k.type));
    }

    public boolean isReviewKbInProgress() {
        return kbInProgress.keySet().stream().anyMatch(k -> REVIEW_TYPES.contains(k.type));
    }

    /**
     * Sets the single listener run when a KB submission starts or finishes.
     *
     * @param singleListener the listener to run
     */
    public void setKbSubmissionStateChangeListener(Runnable singleListener) {
        this.kbSubmissionStateChangeListener = singleListener;
    }

    // implementing the KbProgressObserver ****************************************************//
    @Override
    public void kbProgressStart(KbProgressObserverKey key, KbDialogManipulator handler) {
        // Only SUBMIT keys notify the listener, on both start and finish.
        kbInProgress.put(key, handler);
        if (key.type == KbDialogType.SUBMIT) {
            kbSubmissionStateChangeListener.run();
        }
    }

    @Override
    public void kbProgressFinish(KbProgressObserverKey key) {
        // Removing an absent key leaves the map unchanged, but the listener still runs for a
        // SUBMIT key.
        kbInProgress.remove(key);
        if (key.type == KbDialogType.SUBMIT) {
            kbSubmissionStateChangeListener.run();
        }
    }

    @Override
    public KbDialogManipulator getKbProgress(KbProgressObserverKey key) {
        return kbInProgress.get(key);
    }

    public Collection<KbDialogManipulator> getEditingKbDialogManipulators() {
        return filterKbProgressCache(EDIT_TYPES);
    }

    public Collection<KbDialogManipulator> getReviewingDialogManipulators() {
        return filterKbProgressCache(REVIEW_TYPES);
    }

    /**
     * Returns a new list of the handlers whose key type is in the set; later changes to
     * kbInProgress do not alter the returned list.
     */
    private Collection<KbDialogManipulator> filterKbProgressCache(Set<KbDialogType> types) {
        return kbInProgress
                .entrySet()
                .stream()
                .filter(entry -> types.contains(entry.getKey().type))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public void signalWorkerStart() {
        // Starts persistence in lockEditPrivs; while isPersisting holds, checkStopEditAction keeps
        // stop editing disabled until signalWorkerDone.
        lockEditPrivs.signalStartPersistence();
    }

    @Override
    public void signalWorkerDone() {
        lockEditPrivs.signalDonePersistence();
    }

    public ReentrantLock getPersistLock() {
        return persistLock;
    }

    /**
     * Exposed so other code can take part in the stage handoff between start and stop editing.
     */
    public StageSemaphore getStageSemaphore() {
        return stageSemaphore;
    }
}
